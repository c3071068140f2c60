package com.cymetia.imehubai

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cymetia.imehubai.data.model.User
import com.cymetia.imehubai.data.network.ApiClient
import com.cymetia.imehubai.stubs.BackendServer
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** The backend stand-in on a free port, kept for the whole test JVM since ApiClient reads its address once. */
var backend = BackendServer(0).also { System.setProperty("imehub.api.url", it.url) }

/** Runs the app under Robolectric against the backend stand-in, each test with a fresh session. */
abstract class AppTest {
    /** Screens' coroutines resume on the main thread, as in the app, not where they were resumed. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    val app: ImeHubApplication get() = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun resetApp() {
        backend
        // Progress indicators animate forever, so frames advance only in waitUntil.
        compose.mainClock.autoAdvance = false
        app.sessionManager.logout()
        app.sessionManager.setStoreVisible(false)
        app.historyManager.clearHistory()
        // The daily popup was shown today, so it covers no screen; StartTest clears this.
        app.getSharedPreferences("ImeHubPrefs", 0).edit().putString("last_popup_date", LocalDate.now().toString()).apply()
    }

    fun register(name: String): User = runBlocking {
        ApiClient.apiService.register(mapOf("name" to name, "email" to "$name${System.nanoTime()}@example.com", "password" to "secret"))
    }

    /** Starts MainActivity, as a launcher would, with this user logged in. */
    fun start(user: User? = null): ActivityScenario<MainActivity> {
        user?.let { app.sessionManager.login(it) }
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /** Closed before the rule's last wait, which would never see an animating screen idle. */
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
