/*
 * Holds the account data returned by login, register and user lookup, mapped from snake_case JSON
 * keys.
 */
package com.cymetia.imehubai.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep values such as 20 credits.
 */
data class User(
    @SerializedName("id") val id: Int? = 0,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName(value = "profile_pic_url", alternate = ["profilePicUrl", "avatar"])
    val profilePicUrl: String? = null,
    @SerializedName("credits") val credits: Int? = 20,
    @SerializedName("referral_code") val referralCode: String? = null,
    @SerializedName("subscription_plan") val subscriptionPlan: String? = "free",
    @SerializedName("can_claim_daily_reward") val canClaimDailyReward: Boolean = false
)
