/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, so each call must run in a
 * coroutine. Each call returns the parsed body or throws when the request fails. Paths are
 * relative to the base URL of the Retrofit instance that creates this interface.
 */
package com.cymetia.imehubai.data.network

import com.cymetia.imehubai.data.model.CreditPackage
import com.cymetia.imehubai.data.model.GenerationResponse
import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.data.model.Transaction
import com.cymetia.imehubai.data.model.User

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // ── User Data ──
    @GET("api/user/{id}")
    suspend fun getUser(@Path("id") id: Int): User

    // Login / Register
    @POST("api/login")
    suspend fun login(@Body credentials: Map<String, String>): User

    /**
     * Returns the same User shape as login, sending the fields as a JSON object of strings.
     */
    @POST("api/register")
    suspend fun register(@Body userData: Map<String, String>): User

    /**
     * The result is an untyped map, so callers must cast whatever fields the server sends.
     */
    @POST("api/daily-reward")
    suspend fun claimDailyReward(@Body data: Map<String, Int>): Map<String, Any>

    /**
     * When userId is null, Retrofit leaves the user_id query parameter out.
     */
    @GET("api/images/trending")
    suspend fun getTrendingImages(@Query("user_id") userId: Int? = null): List<ImageModel>

    @GET("api/packages")
    suspend fun getPackages(@Query("platform") platform: String = "android"): List<CreditPackage>
    
    @GET("api/settings/upi")
    suspend fun getUpiConfig(): Map<String, String>
    
    @Multipart
    @POST("api/images/generate")
    suspend fun generateImage(
        @Part images: List<MultipartBody.Part>,
        @Part("user_id") userId: RequestBody,
        @Part("template_id") templateId: RequestBody,
        @Part("device_id") deviceId: RequestBody
    ): GenerationResponse

    @POST("api/submit-utr")
    suspend fun submitUtr(@Body data: Map<String, String>): Map<String, String>

    @GET("api/transactions")
    suspend fun getTransactions(@Query("user_id") userId: Int): List<Transaction>

    @POST("api/instagram-download")
    suspend fun instagramDownload(@Body data: Map<String, String>): Map<String, String>

    @GET("api/settings/popup")
    suspend fun getPopup(): Map<String, Any>

    @POST("api/images/unlock")
    suspend fun unlockPrompt(@Body data: Map<String, @JvmSuppressWildcards Any>): Map<String, Any>
}
