/*
 * Resolves the link in urlInput through fetchInstagramContent and stores the returned media URL
 * and video flag in Compose state, or shows a toast when nothing comes back.
 */
package com.cymetia.imehubai.ui.screens.insta

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun fetchAndStoreInstaContent(
    context: Context,
    urlInput: MutableState<String>,
    contentUrl: MutableState<String?>,
    isVideo: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    val result = fetchInstagramContent(urlInput.value)
    if (result != null) {
        contentUrl.value = result.first
        isVideo.value = result.second
    }
    else {
        Toast.makeText(context, "Could not fetch content. Check link.", Toast.LENGTH_SHORT).show()
    }
    // Loading is cleared on both paths, so the spinner stops whether or not the fetch succeeded.
    isLoading.value = false
}
