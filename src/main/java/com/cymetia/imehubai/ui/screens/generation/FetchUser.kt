/*
 * Loads one user by ID through the shared API service, suspending until the call returns.
 */
package com.cymetia.imehubai.ui.screens.generation

import com.cymetia.imehubai.data.model.User
import com.cymetia.imehubai.data.network.ApiClient

suspend fun fetchUser(userId: Int): User {
    return ApiClient.apiService.getUser(userId)
}
