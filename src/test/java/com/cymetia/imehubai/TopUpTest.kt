/*
 * Walks from the Profile tab through the package choice to the UPI payment screen, then submits a
 * reference number. A non-blank UTR becomes a pending transaction on the backend, and a blank one
 * is refused.
 */
package com.cymetia.imehubai

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopUpTest : AppTest() {
    private fun pickFirstPackage() {
        start(register("Vik"))
        compose.onNodeWithText("Profile").performClick()
        waitForText("Top up")
        compose.onNodeWithText("Top up").performClick()
        waitForText("₹49 · 50 + 0 credits")
        // The backend returns only packages whose platform matches the request, so the ₹99 package
        // is expected to be absent.
        compose.onNodeWithText("₹99 · 100 + 10 credits").assertDoesNotExist()
        compose.onNodeWithText("₹49 · 50 + 0 credits").performClick()
        waitForText("Pay ₹49 to imehub@upi")
        compose.onNodeWithContentDescription("UPI QR code").assertExists()
    }

    @Test
    fun submittedUtrShowsTheServersMessageAndAPendingTransaction() {
        pickFirstPackage()
        compose.onNodeWithText("UTR / reference number").performTextInput("4155")
        compose.onNodeWithText("Submit").performClick()
        waitForText("UTR 4155 received", substring = true)
        compose.onNodeWithText("OK").performClick()
        // This line shows the backend's record: price 49, credits of 50 base plus 0 bonus, and
        // status pending.
        waitForText("4155 · ₹49 · 50 credits · pending", substring = true)
    }

    @Test
    fun emptyUtrShowsTheError() {
        pickFirstPackage()
        compose.onNodeWithText("Submit").performClick()
        // A blank UTR fails the backend's isBlank check and comes back as HTTP 400.
        waitForText("HTTP 400", substring = true)
        compose.onNodeWithText("OK").performClick()
        // OK must close the error dialog.
        waitUntil { compose.onAllNodesWithText("HTTP 400", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
