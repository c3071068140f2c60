/*
 * Asks the backend to unlock an image prompt for the logged-in user and shows the outcome in a
 * toast. On success it passes the loading, guest and image state to refreshData. The loading flag
 * is cleared here only on failure paths.
 */
package com.cymetia.imehubai.ui.screens.generation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.data.model.User
import com.cymetia.imehubai.data.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unlockImage(context: Context, isLoading: MutableState<Boolean>, currentUser: State<User?>, imageModel: ImageModel, coroutineScope: CoroutineScope, sessionManager: SessionManager, imageUrl: String, imageId: String, isGuest: State<Boolean>, currentImageModel: MutableState<ImageModel>
    ) {
    try {
        isLoading.value = true
        // With no current user this throws, so the catch block shows "Error: Not logged in".
        val userId = currentUser.value?.id ?: throw IllegalStateException("Not logged in")
        // The request sends imageModel.id; the imageId parameter only goes to refreshData.
        val response = withContext(Dispatchers.IO) {
            ApiClient.apiService.unlockPrompt(mapOf("user_id" to userId, "image_id" to imageModel.id))
        }
        // Any other status counts as failure and shows the server message, or "Failed" if there is
        // none.
        if (response["status"] == "success") {
            Toast.makeText(context, "Unlocked successfully!", Toast.LENGTH_SHORT).show()
            refreshData(coroutineScope, sessionManager, imageUrl, imageId, context, isLoading, isGuest, currentImageModel)
        } else {
            Toast.makeText(context, response["message"]?.toString() ?: "Failed", Toast.LENGTH_SHORT).show()
            isLoading.value = false
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        isLoading.value = false
    }
}
