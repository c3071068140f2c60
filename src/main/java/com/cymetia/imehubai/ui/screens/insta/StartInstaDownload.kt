/*
 * Shows a toast, then passes the stored media URL and video flag to downloadMedia.
 */
package com.cymetia.imehubai.ui.screens.insta

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun startInstaDownload(
    context: Context,
    contentUrl: MutableState<String?>,
    isVideo: MutableState<Boolean>
) {
    Toast.makeText(context, "Starting Download...", Toast.LENGTH_SHORT).show()
    // The non-null assertion throws if contentUrl was never set.
    downloadMedia(context, contentUrl.value!!, isVideo.value)
}
