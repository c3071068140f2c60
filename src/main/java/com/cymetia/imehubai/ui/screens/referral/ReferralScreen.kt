/*
 * Shows the signed-in user's referral code with buttons to share it through the system share sheet
 * or copy it to the clipboard. When there is no code, it shows a login notice instead. The code is
 * read from the session's current user as collected state, so it appears or goes away as the user
 * changes.
 */
package com.cymetia.imehubai.ui.screens.referral

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.ui.theme.neonBlue

@Composable
fun ReferralScreen() {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val user by (context.applicationContext as ImeHubApplication).sessionManager.currentUser.collectAsState()
    val referralCode = user?.referralCode

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Invite friends", style = MaterialTheme.typography.headlineSmall)
        // This is null both when there is no user and when the user has no code, and both cases
        // show the same notice.
        if (referralCode == null) {
            Text("Log in to get your own referral code")
        } else {
            Text(referralCode, style = MaterialTheme.typography.headlineMedium, color = neonBlue)
            // ACTION_SEND with plain text goes through a chooser, so the user picks the app to
            // share with, and the message carries the code.
            Button(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Join ImeHub AI with my referral code $referralCode")
                context.startActivity(Intent.createChooser(send, "Share referral code"))
            }) { Text("Share") }
            // The code is copied as plain text, and a toast confirms it since the clipboard gives
            // no visible sign.
            OutlinedButton(onClick = {
                clipboardManager.setText(AnnotatedString(referralCode))
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
            }) { Text("Copy") }
        }
    }
}
