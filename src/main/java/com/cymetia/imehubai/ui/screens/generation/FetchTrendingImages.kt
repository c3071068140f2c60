/*
 * Fetches trending images for an optional user ID by calling the shared API service directly.
 */
package com.cymetia.imehubai.ui.screens.generation

import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.data.network.ApiClient

suspend fun fetchTrendingImages(userId: Int?): List<ImageModel> {
    return ApiClient.apiService.getTrendingImages(userId)
}
