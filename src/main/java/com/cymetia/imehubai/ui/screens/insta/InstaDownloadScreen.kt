/*
 * Takes a post or reel link and fetches its media, then shows a preview and a download button. The
 * link text, the found content url, the video flag and the loading flag live in remembered state.
 * They are passed as holders to fetchAndStoreInstaContent and startInstaDownload, so those calls
 * read and write the same values the screen draws.
 */
package com.cymetia.imehubai.ui.screens.insta

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun InstaDownloadScreen(globalNavController: NavController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val urlInput = remember { mutableStateOf("") }
    val contentUrl = remember { mutableStateOf<String?>(null) }
    val isVideo = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Instagram Saver", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(urlInput.value, { urlInput.value = it }, label = { Text("Post or reel link") }, modifier = Modifier.fillMaxWidth())
        // Setting isLoading before launching disables the button at once, so one fetch cannot be
        // started on top of another.
        Button(enabled = !isLoading.value, onClick = {
            isLoading.value = true
            coroutineScope.launch { fetchAndStoreInstaContent(context, urlInput, contentUrl, isVideo, isLoading) }
        }) { Text("Fetch") }
        if (isLoading.value) CircularProgressIndicator()
        // The preview and download appear only once a content url is held. Videos get a line of
        // text because AsyncImage here only draws images.
        contentUrl.value?.let { url ->
            if (isVideo.value) Text("Video ready")
            else AsyncImage(model = url, contentDescription = "Preview", modifier = Modifier.fillMaxWidth().aspectRatio(1f))
            // The holders are passed rather than their values, so the download uses the url and
            // type current at click time.
            Button(onClick = { startInstaDownload(context, contentUrl, isVideo) }) { Text("Download") }
        }
    }
}
