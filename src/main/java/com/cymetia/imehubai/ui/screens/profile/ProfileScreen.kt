/*
 * Shows the current user's picture, name, email, credits and plan, a top-up button when the store
 * is visible, logout, and the list of generated image urls. The user and store flag come from the
 * session manager, and the list comes from the history manager. All three are collected as state,
 * so the screen updates when a login, a generation or a clear changes them. The header sits in one
 * list item so it scrolls away with the history below it.
 */
package com.cymetia.imehubai.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.ui.theme.neonBlue

@Composable
fun ProfileScreen(globalNavController: NavController, onLogout: () -> Unit) {
    val application = LocalContext.current.applicationContext as ImeHubApplication
    val user by application.sessionManager.currentUser.collectAsState()
    val storeVisible by application.sessionManager.storeVisible.collectAsState()
    val history by application.historyManager.history.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The whole header is one item, so it scrolls with the history instead of staying pinned.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picture shows only when there is a user and that user has a picture url.
            user?.profilePicUrl?.let {
                AsyncImage(model = it, contentDescription = "Profile picture", modifier = Modifier.size(96.dp).clip(CircleShape))
            }
            Text(user?.name ?: "Guest", style = MaterialTheme.typography.headlineSmall)
            // For a guest this block is skipped, leaving only the name line, which reads "Guest".
            user?.let {
                Text(it.email ?: "")
                Text("Credits: ${it.credits}", color = neonBlue)
                Text("Plan: ${it.subscriptionPlan}")
            }
            // The session's storeVisible flag decides whether the top-up route can be reached from
            // here.
            if (storeVisible) {
                Button(onClick = { globalNavController.navigate("topup") }) { Text("Top up") }
            }
            // What logout does is left to the caller's onLogout.
            OutlinedButton(onClick = onLogout) { Text("Logout") }
            Text("History", style = MaterialTheme.typography.titleMedium)
            // The clear button shows only when there is history to clear.
            if (history.isNotEmpty()) {
                TextButton(onClick = { application.historyManager.clearHistory() }) { Text("Clear history") }
            }
            }
        }
        // Each url is both the image model and its content description. Items have no key, so they
        // are tracked by position.
        items(history) { url ->
            AsyncImage(model = url, contentDescription = url, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        }
    }
}
