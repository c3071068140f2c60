package com.cymetia.imehubai.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.ui.screens.generation.GenerationScreen
import com.cymetia.imehubai.ui.screens.login.LoginScreen
import com.cymetia.imehubai.ui.screens.topup.TopUpScreen

/**
 * The app's root: login, the tabs, and the screens opened from them on the global NavController.
 */
@Composable
fun MainScreen(sessionManager: SessionManager) {
    val globalNavController = rememberNavController()
    val loggedIn = sessionManager.currentUser.value != null || sessionManager.isGuest.value
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // MainActivity draws edge to edge, so the screens keep clear of the system bars here.
        NavHost(
            navController = globalNavController,
            startDestination = if (loggedIn) "main" else "login",
            modifier = Modifier.systemBarsPadding()
        ) {
            composable("login") {
                LoginScreen(onLoggedIn = {
                    globalNavController.navigate("main") { popUpTo("login") { inclusive = true } }
                })
            }
            composable("main") {
                com.cymetia.imehubai.ui.screens.main.MainScreen(globalNavController, onLogout = {
                    sessionManager.logout()
                    globalNavController.navigate("login") { popUpTo(globalNavController.graph.id) { inclusive = true } }
                })
            }
            composable("generation/{id}/{url}") { entry ->
                GenerationScreen(
                    imageId = entry.arguments?.getString("id") ?: "",
                    imageUrl = entry.arguments?.getString("url") ?: ""
                )
            }
            composable("topup") { TopUpScreen() }
        }
    }
}

/** The template screen's route for one template; the url is encoded to fit in one path segment. */
fun generationRoute(imageId: String, imageUrl: String) = "generation/${Uri.encode(imageId)}/${Uri.encode(imageUrl)}"
