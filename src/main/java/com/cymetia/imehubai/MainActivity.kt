package com.cymetia.imehubai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The cast only holds if the manifest names ImeHubApplication as the application
            // class. The read throws if that onCreate failed to set sessionManager.
            com.cymetia.imehubai.ui.theme.ImeHubAITheme {
                com.cymetia.imehubai.ui.screens.MainScreen(
                    sessionManager = (application as ImeHubApplication).sessionManager
                )
            }
        }
    }
}
