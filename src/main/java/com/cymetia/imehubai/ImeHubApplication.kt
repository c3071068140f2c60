/*
 * Creates the process-wide session and history managers once at startup so activities can reach
 * them through the application object.
 */
package com.cymetia.imehubai

import android.app.Application
import android.util.Log
import com.cymetia.imehubai.data.local.HistoryManager
import com.cymetia.imehubai.data.local.SessionManager

class ImeHubApplication : Application() {
    lateinit var sessionManager: SessionManager
    lateinit var historyManager: HistoryManager

    override fun onCreate() {
        super.onCreate()
        // If either getInstance call throws, the error is only logged and the lateinit fields stay
        // unset, so any later read of them throws.
        try {
            sessionManager = SessionManager.getInstance(this)
            historyManager = HistoryManager.getInstance(this)
        } catch (e: Exception) {
            Log.e("ImeHubApplication", "Failed to initialize managers: ${e.message}")
        }
    }
}
