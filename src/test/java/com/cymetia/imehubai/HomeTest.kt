/*
 * Checks the home and template screens end to end against the test backend, each test on a newly
 * registered account that the home screen shows at 20 credits. Balances are traced after each paid
 * step: 25 after the daily reward, 15 after unlocking Neon Portrait and 10 after one generation. A
 * stopped backend is expected to leave the home view model with built-in templates instead.
 */
package com.cymetia.imehubai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.stubs.BackendServer
import com.cymetia.imehubai.ui.screens.generation.unlockImage
import com.cymetia.imehubai.ui.screens.home.HomeViewModel
import java.io.ByteArrayInputStream
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Clicks a template by its title, then waits for its "Used N times" text so that callers act
     * on the detail screen.
     */
    private fun openTemplate(title: String) {
        waitForText(title)
        compose.onNodeWithText(title).performClick()
        waitForText("Used", substring = true)
    }

    @Test
    fun homeShowsTheServersTemplatesAndTheBuiltInOnesWhenTheServerFails() {
        start(register("Asha"))
        waitForText("Royal Painting")
        compose.onNodeWithText("Credits: 20").assertExists()

        // The port is kept so that a replacement server can reopen the address ApiClient has
        // already read.
        val port = URI(backend.url).port
        backend.stop()
        try {
            val viewModel = HomeViewModel()
            waitUntil { !viewModel.isLoading.value }
            assertEquals("Cyberpunk City", viewModel.trendingImages.value.first().title)
        } finally {
            // The replacement starts with no accounts, unlocks or transactions, as those lived
            // only in the stopped server's memory.
            backend = BackendServer(port)
        }
    }

    @Test
    fun dailyRewardIsClaimedOnce() {
        start(register("Dev"))
        waitForText("Claim daily reward")
        compose.onNodeWithText("Claim daily reward").performClick()
        waitForText("Credits: 25")
        compose.onNodeWithText("Claim daily reward").assertDoesNotExist()
    }

    @Test
    fun unlockingShowsThePromptAndTakesCredits() {
        start(register("Ila"))
        openTemplate("Neon Portrait")
        compose.onNodeWithText("Unlock prompt").performClick()
        waitForText("portrait in neon city lights, cinematic")
        compose.onNodeWithText("Credits: 15").assertExists()
        // copy_count counts every account's unlocks of the template, so 1 holds only while the
        // backend has no other unlock of it.
        compose.onNodeWithText("Used 1 times").assertExists()
    }

    @Test
    fun unlockingWithTooFewCreditsOrNoUserShowsAToastAndStopsLoading() {
        start(register("Kai"))
        openTemplate("Royal Painting")
        compose.onNodeWithText("Unlock prompt").performClick()
        // Royal Painting costs 25 against 20 credits, so the backend answers with status error and
        // this message. Toasts are not compose nodes, so the wait checks ShadowToast instead.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Not enough credits: unlocking needs 25" }

        val isLoading = mutableStateOf(false)
        val model = mutableStateOf(ImageModel(id = "t1", url = "u"))
        // Passing runBlocking's own scope makes anything unlockImage launches there finish before
        // the assertions run.
        runBlocking { unlockImage(app, isLoading, mutableStateOf(null), model.value, this, app.sessionManager, "u", "t1", mutableStateOf(false), model) }
        assertEquals(false, isLoading.value)
        assertEquals("Error: Not logged in", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun generatingFromAPickedPhotoShowsTheResultAndAddsItToHistory() {
        val scenario = start(register("Zoe"))
        openTemplate("Neon Portrait")
        compose.onNodeWithText("Pick my photo").performClick()
        val photo = Uri.parse("content://photos/me.jpg")
        scenario.onActivity {
            shadowOf(it.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
        waitForText("Change photo")
        waitUntil { compose.onAllNodes(hasText("Generate") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Generate").performClick()
        // Generation takes the balance from 20 down to 10, and the backend serves the three
        // uploaded bytes back as the result.
        waitForText("Credits: 10")
        compose.onNodeWithContentDescription("Generated image").assertExists()
        assertEquals(1, app.historyManager.history.value.size)
    }
}
