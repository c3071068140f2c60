package com.cymetia.imehubai.ui.screens.insta

import com.cymetia.imehubai.data.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The media url and whether it is a video, or null when the request fails or gives no url.
 */
suspend fun fetchInstagramContent(url: String): Pair<String, Boolean>? = withContext(Dispatchers.IO) {
    try {
        val response = ApiClient.apiService.instagramDownload(mapOf("url" to url))
        response["url"]?.let { it to (response["type"] == "video") }
    } catch (e: Exception) {
        null
    }
}
