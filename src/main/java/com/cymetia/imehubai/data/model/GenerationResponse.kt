/*
 * Gson model of an image generation result: the image URL, a credit count and an optional prompt.
 */
package com.cymetia.imehubai.data.model

import com.google.gson.annotations.SerializedName

data class GenerationResponse(
    @SerializedName("url") val url: String,
    @SerializedName("credits") val credits: Int,
    @SerializedName("prompt") val prompt: String? = null
)
