/*
 * Checks the Saver tab as a guest against the backend's Instagram link handling. A post link gives
 * a preview and a download request for the PNG the backend stores. Another host gives the failure
 * toast, and a reel link gives a video result.
 */
package com.cymetia.imehubai

import android.app.DownloadManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaverTest : AppTest() {
    /**
     * Replacing the text lets one test fetch twice without joining the two links.
     */
    private fun fetch(link: String) {
        compose.onNodeWithText("Post or reel link").performTextReplacement(link)
        compose.onNodeWithText("Fetch").performClick()
    }

    private fun openSaver() {
        app.sessionManager.loginAsGuest()
        start()
        compose.onNodeWithText("Saver").performClick()
        waitForText("Post or reel link")
    }

    @Test
    fun postLinkPreviewsAndDownloads() {
        openSaver()
        fetch("https://www.instagram.com/p/Cx12_ab/")
        waitForText("Download")
        compose.onNodeWithContentDescription("Preview").assertExists()
        compose.onNodeWithText("Download").performClick()
        assertEquals("Starting Download...", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The backend names the file after the post id from the link, Cx12_ab, and adds .png
        // because it is a post.
        assertEquals(backend.url + "files/instagram/Cx12_ab.png", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun otherLinksFailAndReelsAreVideos() {
        openSaver()
        fetch("https://example.com/p/Cx12_ab/")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not fetch content. Check link." }
        // The path segment here is reel rather than p, so the backend marks the result as a video.
        fetch("https://www.instagram.com/reel/Rx9/")
        waitForText("Video ready")
    }
}
