/*
 * Shows the user's name and credits, a daily reward button when the user may claim one, and a
 * two-column grid of trending templates. Tapping a template opens its generation screen on the
 * global NavController. The grid and loading bar come from HomeViewModel's flows, and the name and
 * credits come from the session's current user. On first composition it refreshes the user and
 * requests trending images. Claiming the reward refreshes the user afterwards, so the balance and
 * the claim flag update.
 */
package com.cymetia.imehubai.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.ui.screens.generationRoute
import com.cymetia.imehubai.ui.theme.neonBlue

@Composable
fun HomeScreen(globalNavController: NavController) {
    val viewModel = viewModel<HomeViewModel>()
    val sessionManager = (LocalContext.current.applicationContext as ImeHubApplication).sessionManager
    val user by sessionManager.currentUser.collectAsState()
    val trendingImages by viewModel.trendingImages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. user?.id is the value read in this composition, so trending images are asked
    // for with the id known when the effect starts.
    LaunchedEffect(Unit) {
        viewModel.refreshUserData(sessionManager)
        viewModel.fetchTrendingImages(user?.id)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user?.name ?: "Guest", style = MaterialTheme.typography.headlineSmall)
        user?.let { Text("Credits: ${it.credits}", color = neonBlue) }
        if (user?.canClaimDailyReward == true) {
            // Passing refreshUserData as the callback reloads the user after the claim, which
            // updates the credits and hides this button once the flag turns false.
            Button(onClick = { viewModel.claimDailyReward(user?.id) { viewModel.refreshUserData(sessionManager) } }) {
                Text("Claim daily reward")
            }
        }
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The 120dp bottom padding lets the last row scroll up above the screen's lower edge.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(bottom = 120.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(trendingImages) { image ->
                Card(modifier = Modifier.clickable { globalNavController.navigate(generationRoute(image.id, image.url)) }) {
                    AsyncImage(
                        model = image.url,
                        contentDescription = image.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                    )
                    Text(image.title, modifier = Modifier.padding(8.dp))
                }
            }
        }
    }
}
