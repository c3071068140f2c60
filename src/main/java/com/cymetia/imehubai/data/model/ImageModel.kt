/*
 * Gson model of an image entry. Its url field accepts four JSON keys, and title also reads name.
 */
package com.cymetia.imehubai.data.model

import com.google.gson.annotations.SerializedName

data class ImageModel(
    @SerializedName("id") val id: String = "",
    @SerializedName(value = "url", alternate = ["image_url", "path", "image"]) val url: String = "",
    @SerializedName(value = "title", alternate = ["name"]) val title: String = "",
    @SerializedName("prompt") val prompt: String? = null,
    @SerializedName("is_unlocked") val isUnlocked: Boolean = false,
    @SerializedName("copy_count") val copyCount: Int = 0
)
