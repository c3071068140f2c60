/*
 * Covers the four ways past the login screen: email and password, registration with a referral
 * code, guest mode and the Google button. Each test starts MainActivity with no session and judges
 * arrival at the tabs by the user's name, credits or the Saver tab label.
 */
package com.cymetia.imehubai

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /**
     * Fields are found by their label text, and performTextInput appends to whatever the field
     * already holds.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    @Test
    fun wrongPasswordShowsTheErrorThenTheRightOneReachesTheTabs() {
        val user = register("Ravi")
        start()
        type("Email", user.email!!)
        type("Password", "wrong")
        compose.onNodeWithText("Login").performClick()
        waitForText("HTTP 401", substring = true)
        // This uses replacement rather than input, so the field holds "secret" rather than
        // "wrongsecret".
        compose.onNodeWithText("Password").performTextReplacement("secret")
        compose.onNodeWithText("Login").performClick()
        waitForText("Credits: 20")
        compose.onNodeWithText("Ravi").assertExists()
    }

    @Test
    fun registeringWithAReferralCodeReachesTheTabs() {
        val referrer = register("Mira")
        start()
        compose.onNodeWithText("New here? Create an account").performClick()
        waitForText("Name")
        type("Name", "Noor")
        // nanoTime keeps the email unique, since the backend outlives each test and answers 409
        // for a repeated email.
        type("Email", "noor${System.nanoTime()}@example.com")
        type("Password", "secret")
        type("Referral code (optional)", referrer.referralCode!!)
        compose.onNodeWithText("Register").performClick()
        waitForText("Noor")
        // The backend records the referrer but adds no credits, so the new account keeps its
        // signup 20.
        assertEquals(20, app.sessionManager.currentUser.value?.credits)
    }

    @Test
    fun guestReachesTheTabsWithNoUser() {
        start()
        compose.onNodeWithText("Continue as guest").performClick()
        waitForText("Saver")
        assertTrue(app.sessionManager.isGuest.value)
        assertNull(app.sessionManager.currentUser.value)
    }

    @Test
    fun googleButtonSignsInTheConfiguredAccount() {
        // googleSignIn reads these properties; clearing them afterwards restores its null result
        // for the other tests.
        System.setProperty("google.email", "lena@example.com")
        System.setProperty("google.name", "Lena")
        try {
            start()
            compose.onNodeWithText("Continue with Google").performClick()
            waitForText("Lena")
            assertEquals("lena@example.com", app.sessionManager.currentUser.value?.email)
        } finally {
            System.clearProperty("google.email")
            System.clearProperty("google.name")
        }
    }
}
