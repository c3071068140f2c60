package com.cymetia.imehubai

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymetia.imehubai.data.model.User
import com.cymetia.imehubai.data.network.ApiClient
import com.cymetia.imehubai.stubs.BackendServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against the backend stand-in, started once per test JVM on a free
 * port, since ApiClient reads its address once.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: ImeHubApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetApp() {
        synchronized(AppTest::class.java) {
            if (System.getProperty("imehub.api.url") == null) System.setProperty("imehub.api.url", BackendServer(0).url)
        }
        app.sessionManager.logout()
        app.sessionManager.setStoreVisible(false)
        app.historyManager.clearHistory()
    }

    fun register(name: String, referralCode: String? = null): User = runBlocking {
        val fields = mapOf("name" to name, "email" to "$name${System.nanoTime()}@example.com", "password" to "secret")
        ApiClient.apiService.register(if (referralCode == null) fields else fields + ("referral_code" to referralCode))
    }

    /** Starts MainActivity, as a launcher would, with this user logged in. */
    fun start(user: User? = null): ActivityScenario<MainActivity> {
        user?.let { app.sessionManager.login(it) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
