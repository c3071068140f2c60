/*
 * Checks the Referral and Profile tabs and logout for a registered user. The referral test reads
 * the share intent that the activity starts. The profile test follows history and the store flag
 * through the screen, and the logout test restarts the activity to see that the session stays
 * cleared.
 */
package com.cymetia.imehubai

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cymetia.imehubai.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    private fun openTab(tab: String, user: User) = start(user).also {
        compose.onNodeWithText(tab).performClick()
        waitForText(tab)
    }

    @Test
    fun referralTabSharesTheServersCode() {
        val user = register("Tara")
        val scenario = openTab("Referral", user)
        waitForText(user.referralCode!!)
        compose.onNodeWithText("Share").performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            // Share goes through a chooser whose EXTRA_INTENT holds the send intent, which carries
            // the code in EXTRA_TEXT.
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("Join ImeHub AI with my referral code ${user.referralCode}", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun profileShowsDetailsHistoryAndTopUpOnlyWhenTheStoreIsVisible() {
        val user = register("Omar")
        app.historyManager.addImage("http://images.test/1.jpg")
        openTab("Profile", user)
        // Top up is expected here although resetApp hid the store, so launching is expected to
        // show it again. Hiding it later must remove it.
        waitForText("Top up")
        compose.onNodeWithText(user.email!!).assertExists()
        // The backend gives every account the free plan.
        compose.onNodeWithText("Plan: free").assertExists()
        // History entries are found by their URL, which they use as content description.
        compose.onNodeWithContentDescription("http://images.test/1.jpg").assertExists()
        compose.onNodeWithText("Clear history").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("http://images.test/1.jpg").fetchSemanticsNodes().isEmpty() }
        app.sessionManager.setStoreVisible(false)
        waitUntil { compose.onAllNodesWithText("Top up").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun logoutReturnsToLoginAndARestartStaysThere() {
        val scenario = openTab("Profile", register("Uma"))
        compose.onNodeWithText("Logout").performClick()
        waitForText("Continue as guest")
        scenario.close()
        start()
        // A new activity after logout must open on login, with no Saver tab behind it.
        waitForText("Continue as guest")
        compose.onNodeWithText("Saver").assertDoesNotExist()
    }
}
