/*
 * Hosts the Compose UI: the activity wraps MainScreen and PopupDialog in the app theme, and both
 * use the SessionManager held by ImeHubApplication. PopupDialog fetches a popup configuration from
 * the API when it first enters composition. It copies the server's store_visible flag into
 * SessionManager. It then shows a dialog at most once per calendar day, recording the day it last
 * showed in the ImeHubPrefs shared preferences.
 */
package com.cymetia.imehubai

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            com.cymetia.imehubai.ui.theme.ImeHubAITheme {
                com.cymetia.imehubai.ui.screens.MainScreen(
                    sessionManager = (application as ImeHubApplication).sessionManager
                )
                PopupDialog()
            }
        }
    }
}

@Composable
fun PopupDialog() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val application = context.applicationContext as com.cymetia.imehubai.ImeHubApplication
    val sessionManager = application.sessionManager

    var showDialog by remember { mutableStateOf(false) }
    var popupData by remember { mutableStateOf<Map<String, Any>?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Keyed on Unit, so the fetch runs once when the dialog enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            try {

                val response = com.cymetia.imehubai.data.network.ApiClient.apiService.getPopup()
                
                // Store visibility setting
                val storeVisible = response["store_visible"] as? Boolean ?: false
                // Runs on every successful fetch, before the daily check, so store visibility is
                // refreshed even on days the dialog stays hidden; a missing or non-boolean value
                // counts as false.
                sessionManager.setStoreVisible(storeVisible)
                
                // Popup logic
                val sharedPref = context.getSharedPreferences("ImeHubPrefs", android.content.Context.MODE_PRIVATE)
                // The empty default can never match a formatted date, so the first run with an
                // active popup always shows it.
                val lastShownDate = sharedPref.getString("last_popup_date", "")
                // The date is formatted as year-month-day in the device's default locale, so the
                // comparison changes once per local calendar day.
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())

                // Only a real boolean true passes this equality check, not a string such as
                // "true". The date is saved only when the dialog is shown, so inactive responses
                // leave today's slot unused.
                if (response["active"] == true && lastShownDate != today) {
                    popupData = response
                    showDialog = true
                    sharedPref.edit().putString("last_popup_date", today).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // popupData and showDialog are set together in the effect, so the null check only guards
    // against a dialog state with no data.
    if (showDialog && popupData != null) {
        val title = popupData?.get("title") as? String ?: "Notice"
        val body = popupData?.get("body") as? String ?: ""
        val link = popupData?.get("link") as? String

        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    if (!link.isNullOrEmpty()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        context.startActivity(intent)
                    }
                }) {
                    // The confirm button opens the link when one is present and otherwise just
                    // closes the dialog, so its label follows the same test.
                    Text(if (!link.isNullOrEmpty()) "Open Link" else "OK")
                }
            },
            dismissButton = {
                Button(onClick = { showDialog = false }) {
                    Text("Close")
                }
            },
            title = { Text(title) },
            text = { Text(body) }
        )
    }
}
