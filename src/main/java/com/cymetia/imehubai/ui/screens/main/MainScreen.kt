/*
 * Builds the main tabbed shell: a nested NavHost with four tab routes fills the screen, and a
 * rounded, shadowed navigation bar is drawn over its bottom edge. Two navigation controllers are
 * in use. The local one created here only switches between tabs, while the passed-in global one is
 * handed to the child screens for navigation outside this shell. The bar observes the local
 * controller's current back stack entry, so switching tabs recomposes it and highlights the
 * matching item.
 */
package com.cymetia.imehubai.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavDestination.Companion.hierarchy
import com.cymetia.imehubai.ui.screens.home.HomeScreen
import com.cymetia.imehubai.ui.screens.insta.InstaDownloadScreen
import com.cymetia.imehubai.ui.screens.profile.ProfileScreen
import com.cymetia.imehubai.ui.theme.neonBlue
import com.cymetia.imehubai.ui.theme.premiumSurface
import com.cymetia.imehubai.ui.theme.textPrimary
import com.cymetia.imehubai.ui.theme.textSecondary

@Composable
fun MainScreen(
    globalNavController: NavController,
    onLogout: () -> Unit
) {
    // rememberNavController keeps the same controller across recompositions, and its back stack is
    // separate from globalNavController, so switching tabs never changes the outer stack.
    val bottomNavController = rememberNavController()
    // Each route string must match a composable route registered in the NavHost below. The same
    // string is the icon's contentDescription and, capitalised, its label: for example, "referral"
    // becomes "Referral". The exception is "insta", which is labelled "Saver".
    val items = listOf(
        "home" to Icons.Default.Home,
        "insta" to Icons.Default.Download,
        "referral" to Icons.Default.Share,
        "profile" to Icons.Default.Person
    )

    // Children are drawn in order, so the bar wrapper lies on top of the NavHost. Because the
    // NavHost fills the whole Box, screen content extends underneath the bar.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // "home" as startDestination is also the graph.startDestinationId that popUpTo targets in
        // the item onClick below.
        NavHost(
            navController = bottomNavController,
            startDestination = "home",
            modifier = Modifier.fillMaxSize()
        ) {
            composable("home") { 
                HomeScreen(globalNavController) 
            }
            composable("insta") { 
                InstaDownloadScreen(globalNavController) 
            }
            composable("referral") { com.cymetia.imehubai.ui.screens.referral.ReferralScreen() }
            // onLogout is only forwarded to the profile tab and is never invoked by MainScreen
            // itself.
            composable("profile") { ProfileScreen(globalNavController, onLogout) }
        }

        // Floating Navigation Bar Wrapper
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // A height of 72dp with a 36dp corner radius gives fully rounded ends, since the
            // radius is half the height. The Surface colour is transparent so that the gradient
            // background set in the modifier chain shows through.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .height(72.dp)
                    .shadow(
                        elevation = 24.dp, 
                        shape = RoundedCornerShape(36.dp),
                        spotColor = neonBlue.copy(alpha = 0.6f),
                        ambientColor = neonBlue
                    )
                    .clip(RoundedCornerShape(36.dp))
                    .border(
                        1.dp, 
                        Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.2f), Color.White.copy(alpha = 0.05f))),
                        RoundedCornerShape(36.dp)
                    )
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(premiumSurface.copy(alpha = 0.95f), premiumSurface.copy(alpha = 0.85f))
                        )
                    ),
                color = Color.Transparent
            ) {
                // The container colour is transparent, tonal elevation is zero and insets are all
                // zero. Together these stop NavigationBar from painting over the Surface gradient
                // or adding system-bar padding inside the 72dp bar.
                NavigationBar(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = Color.Transparent,
                    contentColor = textPrimary,
                    tonalElevation = 0.dp,
                    windowInsets = WindowInsets(0, 0, 0, 0)
                ) {
                    // Reading this State through delegation subscribes the bar's scope to it, so
                    // every tab navigation recomposes the items and recomputes selected.
                    val navBackStackEntry by bottomNavController.currentBackStackEntryAsState()
                    val currentDestination = navBackStackEntry?.destination
                    // An item is selected when any destination in the current destination's
                    // hierarchy has its route. While there is no back stack entry yet, the chain
                    // yields null, and "== true" turns that into false.
                    items.forEach { (route, icon) ->
                        val selected = currentDestination?.hierarchy?.any { it.route == route } == true
                        // This tint is passed explicitly to both Icon and Text, so it decides the
                        // visible colour. The colors argument below mainly supplies a transparent
                        // indicator.
                        val iconTint = if (selected) neonBlue else textSecondary.copy(alpha = 0.6f)
                        NavigationBarItem(
                            icon = { Icon(icon, contentDescription = route, modifier = Modifier.size(26.dp), tint = iconTint) },
                            label = { 
                                Text(
                                    text = if (route == "insta") "Saver" else route.replaceFirstChar { it.uppercase() }, 
                                    color = iconTint,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.labelSmall
                                ) 
                            },
                            selected = selected,
                            onClick = { 
                                if (!selected) {
                                    // The !selected guard makes tapping the current tab do
                                    // nothing.
                                    bottomNavController.navigate(route) {
                                        // Entries above "home" are popped with their state saved,
                                        // so the back stack holds at most home plus the chosen
                                        // tab, and Back from any tab returns to home.
                                        popUpTo(bottomNavController.graph.startDestinationId) { saveState = true }
                                        // Prevents a second copy of a route that is already at the
                                        // top of the stack.
                                        launchSingleTop = true
                                        // Brings back the state saved for this route when it was
                                        // popped by an earlier tab switch.
                                        restoreState = true
                                    }
                                }
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = neonBlue,
                                selectedTextColor = neonBlue,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = textSecondary,
                                unselectedTextColor = textSecondary
                            )
                        )
                    }
                }
            }
        }
    }
}
