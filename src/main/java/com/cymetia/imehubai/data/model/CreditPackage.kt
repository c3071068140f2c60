/*
 * Gson model of a credit package, mapping the JSON keys price_inr, base_credits and bonus_credits
 * onto price, credits and bonus.
 */
package com.cymetia.imehubai.data.model

import com.google.gson.annotations.SerializedName

data class CreditPackage(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("price_inr") val price: Int,
    @SerializedName("base_credits") val credits: Int,
    @SerializedName("bonus_credits") val bonus: Int,
    @SerializedName("platform") val platform: String? = null
)
