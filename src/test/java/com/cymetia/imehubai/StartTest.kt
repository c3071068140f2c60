/*
 * Launches twice from a fresh install to check that the daily popup appears only once and that the
 * store is visible after launch.
 */
package com.cymetia.imehubai

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: MainActivity under Robolectric against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun freshInstallShowsLoginAndTheDailyPopupOnce() {
        // Clearing all prefs removes the popup date that resetApp stored, so the popup shows.
        app.getSharedPreferences("ImeHubPrefs", 0).edit().clear().apply()
        start()
        waitForText("Welcome to ImeHub AI")
        compose.onNodeWithText("New templates every week.").assertExists()
        assertTrue(app.sessionManager.storeVisible.value)
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Continue as guest").assertExists()

        // This second launch finds today's date stored, so no popup appears.
        start()
        waitForText("Continue as guest")
        compose.onNodeWithText("Welcome to ImeHub AI").assertDoesNotExist()
    }
}
