/*
 * Holds the home screen's trending image list and a loading flag as state flows, seeded with six
 * fixed images so the screen has content before any reply arrives. Creating the view model starts
 * a fetch at once, and a later non-empty reply replaces the list. It also refreshes the signed-in
 * user through SessionManager and claims a daily reward. Each network call runs on the IO
 * dispatcher inside viewModelScope, so work is cancelled when the view model is cleared.
 */
package com.cymetia.imehubai.ui.screens.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.data.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel : ViewModel() {

    /**
     * Fallback list shown until a fetch returns at least one image; ids run from "1" to "6".
     */
    private val defaultImages = listOf(
        ImageModel(
            id = "1",
            url = "https://images.unsplash.com/photo-1544641974-98cffa9466df?auto=format&fit=crop&q=80&w=800",
            title = "Cyberpunk City"
        ),
        ImageModel(
            id = "2",
            url = "https://images.unsplash.com/photo-1522814800412-1f48039cff98?auto=format&fit=crop&q=80&w=800",
            title = "Neon Genesis"
        ),
        ImageModel(
            id = "3",
            url = "https://images.unsplash.com/photo-1518770660439-4636190af475?auto=format&fit=crop&q=80&w=800",
            title = "Matrix Hacker"
        ),
        ImageModel(
            id = "4",
            url = "https://images.unsplash.com/photo-1614729939124-032f0b5610ce?auto=format&fit=crop&q=80&w=800",
            title = "Space Galaxy"
        ),
        ImageModel(
            id = "5",
            url = "https://images.unsplash.com/photo-1550751827-4bd374c3f58b?auto=format&fit=crop&q=80&w=800",
            title = "AI Robot"
        ),
        ImageModel(
            id = "6",
            url = "https://images.unsplash.com/photo-1511379938547-c1f69419868d?auto=format&fit=crop&q=80&w=800",
            title = "Music Synthesizer"
        )
    )

    /**
     * Only non-empty lists are ever assigned here, so collectors never see an empty list from this
     * view model.
     */
    private val _trendingImages = MutableStateFlow<List<ImageModel>>(defaultImages)
    val trendingImages: StateFlow<List<ImageModel>> = _trendingImages

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    init {
        fetchTrendingImages()
    }

    /**
     * The init call passes no userId, so the first request sends null. Each call launches its own
     * coroutine, so overlapping calls share one loading flag, and the first to finish clears it
     * while the other still runs.
     */
    fun fetchTrendingImages(userId: Int? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Fixed half-second wait before the request, during which isLoading is already
                // true.
                delay(500)

                Log.d("HomeViewModel", "Fetching templates from API...")
                // This inner catch turns network exceptions into null, so they reach the else
                // branch below instead of the outer catch.
                val remoteImages = withContext(Dispatchers.IO) {
                    try {
                        ApiClient.apiService.getTrendingImages(userId)
                    } catch (e: Exception) {
                        Log.e("HomeViewModel", "Network error: ${e.message}")
                        null
                    }
                }

                // An empty reply of 0 items counts the same as a failure, so the six defaults, or
                // the last successful list, stay in place.
                if (!remoteImages.isNullOrEmpty()) {
                    Log.d("HomeViewModel", "Successfully fetched ${remoteImages.size} templates")
                    _trendingImages.value = remoteImages
                } else {
                    Log.d("HomeViewModel", "API returned empty or null, keeping default images")
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Unexpected error in fetch: ${e.message}")
                e.printStackTrace()
            } finally {
                // Runs even on cancellation, so the loading flag cannot stay true after this
                // coroutine ends.
                _isLoading.value = false
            }
        }
    }

    fun refreshUserData(sessionManager: SessionManager) {
        viewModelScope.launch {
            try {
                val user = sessionManager.currentUser.value
                // Returns without any request when there is no user or the id is 0.
                val userId = user?.id ?: return@launch
                if (userId == 0) return@launch

                Log.d("HomeViewModel", "Refreshing user data for ID: $userId")
                val updatedUser = withContext(Dispatchers.IO) {
                    try {
                        ApiClient.apiService.getUser(userId)
                    } catch (e: Exception) {
                        Log.e("HomeViewModel", "Failed to fetch user data: ${e.message}")
                        null
                    }
                }

                if (updatedUser != null) {
                    // Replaces the session's user with the fetched one, while a failed fetch
                    // leaves the session unchanged.
                    sessionManager.login(updatedUser)
                    Log.d("HomeViewModel", "User data refreshed. Credits: ${updatedUser.credits}")
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "Error refreshing user data: ${e.message}")
            }
        }
    }

    fun claimDailyReward(userId: Int?, onSuccess: () -> Unit) {
        // A null id returns before launching, so onSuccess is never called.
        if (userId == null) return
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    ApiClient.apiService.claimDailyReward(mapOf("user_id" to userId))
                }
                // onSuccess runs only when the reply's "status" value equals "success", while any
                // other value or an exception is dropped without a callback.
                if (response["status"] == "success") {
                    onSuccess()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
