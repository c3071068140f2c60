/*
 * Holds one payment record, which Gson builds from each JSON item that getTransactions returns,
 * with each field bound to its same-named key.
 */
package com.cymetia.imehubai.data.model

import com.google.gson.annotations.SerializedName

data class Transaction(
    @SerializedName("id") val id: Int,
    @SerializedName("utr") val utr: String,
    @SerializedName("amount") val amount: Int,
    @SerializedName("credits") val credits: Int,
    @SerializedName("status") val status: String,
    @SerializedName("date") val date: String
)
