package com.cymetia.imehubai.ui.screens.generation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.data.model.ImageModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the user (unless guest) so credits are current, then the template with this id or url.
 */
fun refreshData(coroutineScope: CoroutineScope, sessionManager: SessionManager, imageUrl: String, imageId: String, context: Context, isLoading: MutableState<Boolean>, isGuest: State<Boolean>, currentImageModel: MutableState<ImageModel>) {
    coroutineScope.launch {
        try {
            // Id 0 is a user the server doesn't know, such as a Google sign-in, as in HomeViewModel.
            val userId = sessionManager.currentUser.value?.id?.takeIf { !isGuest.value && it != 0 }
            if (userId != null) sessionManager.login(fetchUser(userId))
            fetchTrendingImages(userId).find { it.id == imageId || it.url == imageUrl }?.let { currentImageModel.value = it }
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            isLoading.value = false
        }
    }
}
