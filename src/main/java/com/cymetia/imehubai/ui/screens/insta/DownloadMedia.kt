/*
 * Queues the url with the system DownloadManager into the public Downloads folder. The file is
 * named from the current time with .mp4 or .jpg, and a notification shows on completion.
 */
package com.cymetia.imehubai.ui.screens.insta

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

fun downloadMedia(context: Context, url: String, isVideo: Boolean) {
    val fileName = "ImeHub_${System.currentTimeMillis()}" + if (isVideo) ".mp4" else ".jpg"
    val request = DownloadManager.Request(Uri.parse(url))
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}
