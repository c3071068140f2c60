/*
 * Holds login screen state as a StateFlow and runs the sign-in paths. Email login and registration
 * send the credentials with the device id to ApiClient.apiService, save the returned User in
 * SessionManager, publish Success and then call onSuccess. Any exception in that sequence becomes
 * an Error state carrying its message. Google sign-in and guest mode only write to SessionManager,
 * with no network call and no change to uiState. The companion Factory builds the view model from
 * the application's session manager and the device's ANDROID_ID.
 */
package com.cymetia.imehubai.ui.screens.login

import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.data.model.User
import com.cymetia.imehubai.data.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val sessionManager: SessionManager,
    private val deviceId: String
) : ViewModel() {

    /**
     * Starts as Idle, moves to Loading while a request runs, then ends as Success or Error; the
     * Google and guest paths leave it untouched.
     */
    sealed class LoginUiState {
        object Idle : LoginUiState()
        object Loading : LoginUiState()
        object Success : LoginUiState()
        data class Error(val message: String) : LoginUiState()
    }

    /**
     * Only this class writes the mutable flow; the screen observes it through the read-only
     * uiState.
     */
    private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState: StateFlow<LoginUiState> = _uiState

    /**
     * Runs in viewModelScope, so the request is cancelled if the view model is cleared before it
     * finishes.
     */
    fun login(email: String, pass: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = LoginUiState.Loading
            try {
                val apiService = ApiClient.apiService
                val user = apiService.login(
                    mapOf(
                        "email" to email,
                        "password" to pass,
                        "device_id" to deviceId
                    )
                )
                // The session is saved before Success is published, so anything reacting to
                // Success already sees the logged-in user.
                sessionManager.login(user)
                _uiState.value = LoginUiState.Success
                onSuccess()
            } catch (e: Exception) {
                Log.e("LoginViewModel", "Login error: ${e.message}", e)
                // An exception thrown by onSuccess is also caught here, replacing Success with
                // Error; a null message falls back to fixed text.
                _uiState.value = LoginUiState.Error(e.message ?: "Login failed")
            }
        }
    }

    fun register(name: String, email: String, pass: String, referralCode: String?, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = LoginUiState.Loading
            try {
                val apiService = ApiClient.apiService
                // Build map — only include referral_code if user entered one
                val body = mutableMapOf(
                    "name" to name,
                    "email" to email,
                    "password" to pass,
                    "device_id" to deviceId
                )
                // Null, empty and whitespace-only codes are all skipped, so input of "  " sends no
                // referral_code key.
                if (!referralCode.isNullOrBlank()) {
                    body["referral_code"] = referralCode
                }
                val user = apiService.register(body)
                sessionManager.login(user)
                _uiState.value = LoginUiState.Success
                onSuccess()
            } catch (e: Exception) {
                Log.e("LoginViewModel", "Register error: ${e.message}", e)
                _uiState.value = LoginUiState.Error(e.message ?: "Registration failed")
            }
        }
    }

    /**
     * Handle Google Sign-In by storing the Google account data in the local session.
     */
    fun handleGoogleSignIn(email: String, name: String, profilePicUrl: String?) {
        // Bypass backend call and login immediately
        val user = User(email = email, name = name, profilePicUrl = profilePicUrl)
        // No callback and no state change follow, so the caller must move on from the login screen
        // itself.
        sessionManager.login(user)
    }

    /**
     * Logs in as a guest without an API call.
     */
    fun continueAsGuest(onSuccess: () -> Unit) {
        // Runs synchronously: onSuccess is called right after the guest session is set.
        sessionManager.loginAsGuest()
        onSuccess()
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // checkNotNull throws if the extras carry no application, and the cast fails
                // unless it is an ImeHubApplication.
                val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as ImeHubApplication

                // Device ID sent with login and registration requests
                val stableId = Settings.Secure.getString(
                    application.contentResolver, 
                    Settings.Secure.ANDROID_ID
                ) ?: "unknown_device"

                // Devices where ANDROID_ID is null all share the "unknown_device" id.
                return LoginViewModel(application.sessionManager, stableId) as T
            }
        }
    }
}
