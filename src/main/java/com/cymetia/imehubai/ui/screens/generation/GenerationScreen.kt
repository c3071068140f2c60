/*
 * Shows one template's image, title, use count and the user's credits, and lets a signed-in user
 * unlock its prompt and make a picture from a photo they pick. The template starts as a model
 * built only from the route's id and url. Each time the screen resumes, refreshData reloads the
 * user and swaps in the matching template. Generating reads the picked photo, sends it with the
 * user id, template id and device id through generateImage, then puts the new balance in the
 * session and the result url in the history. Refresh and generation share isLoading, which also
 * gates the Generate button.
 */
package com.cymetia.imehubai.ui.screens.generation

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.data.model.ImageModel
import com.cymetia.imehubai.data.network.ApiClient
import com.cymetia.imehubai.ui.theme.neonBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
fun GenerationScreen(imageId: String, imageUrl: String) {
    val context = LocalContext.current
    val application = context.applicationContext as ImeHubApplication
    val sessionManager = application.sessionManager
    val coroutineScope = rememberCoroutineScope()
    // Starts true because the first resume runs refreshData, whose finally block clears it. Until
    // then the spinner shows and Generate stays disabled.
    val isLoading = remember { mutableStateOf(true) }
    val currentUser = sessionManager.currentUser.collectAsState()
    val isGuest = sessionManager.isGuest.collectAsState()
    // Built from the route values alone, so the image shows at once while the other fields keep
    // their defaults. refreshData replaces it once the server's list holds a match.
    val currentImageModel = remember { mutableStateOf(ImageModel(id = imageId, url = imageUrl)) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    var resultUrl by remember { mutableStateOf<String?>(null) }
    // GetContent hands back null when the picker is cancelled, so cancelling clears any earlier
    // photo and disables Generate again.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { photo = it }

    val lifecycleOwner = LocalLifecycleOwner.current
    // An observer added while the owner is already resumed still gets ON_RESUME. The refresh
    // therefore runs on entry and again on each return, for example from the photo picker.
    // DisposableEffect runs the returned ObserverDisposable when the owner changes or the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshData(coroutineScope, sessionManager, imageUrl, imageId, context, isLoading, isGuest, currentImageModel)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Read once per composition, so the click handlers below act on the model shown when they were
    // created.
    val imageModel = currentImageModel.value
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AsyncImage(
            model = imageModel.url,
            contentDescription = imageModel.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
        )
        Text(imageModel.title, style = MaterialTheme.typography.headlineSmall)
        Text("Used ${imageModel.copyCount} times")
        currentUser.value?.let { Text("Credits: ${it.credits}", color = neonBlue) }
        if (isLoading.value) CircularProgressIndicator()
        // The prompt shows only once the template is unlocked; a null prompt shows as empty text.
        if (imageModel.isUnlocked) {
            Text(imageModel.prompt ?: "")
        }
        // Guests and signed-out visitors get only this notice, with no unlock, picker or generate
        // controls.
        if (isGuest.value || currentUser.value == null) {
            Text("Log in to unlock prompts and generate images")
        } else {
            if (!imageModel.isUnlocked) {
                Button(onClick = {
                    coroutineScope.launch {
                        unlockImage(context, isLoading, currentUser, imageModel, coroutineScope, sessionManager, imageUrl, imageId, isGuest, currentImageModel)
                    }
                }) { Text("Unlock prompt") }
            }
            OutlinedButton(onClick = { pickPhoto.launch("image/*") }) {
                Text(if (photo == null) "Pick my photo" else "Change photo")
            }
            // isLoading is set before the coroutine starts, so the button disables at once and a
            // second tap cannot start a parallel generation.
            Button(enabled = photo != null && !isLoading.value, onClick = {
                isLoading.value = true
                coroutineScope.launch {
                    try {
                        val userId = currentUser.value?.id ?: 0
                        val response = generateImage(context, userId, imageModel.id, photo!!)
                        // The response carries the balance after the charge, and it replaces the
                        // stored credits so the credit line updates.
                        sessionManager.updateCredits(response.credits)
                        // The history list that ProfileScreen shows reads from this manager.
                        application.historyManager.addImage(response.url)
                        resultUrl = response.url
                    } catch (e: Exception) {
                        // Any failure, including reading the photo, ends here as a toast, and the
                        // earlier result and credits stay as they were.
                        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    } finally {
                        isLoading.value = false
                    }
                }
            }) { Text("Generate") }
        }
        // Holds the last successful result only while this screen stays in composition.
        resultUrl?.let {
            AsyncImage(model = it, contentDescription = "Generated image", modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        }
    }
}

/** Sends the picked photo with the template to the server, with the device id as LoginViewModel takes it. */
private suspend fun generateImage(context: Context, userId: Int, templateId: String, photo: Uri) = withContext(Dispatchers.IO) {
    // Falls back to a fixed text when the system returns no ANDROID_ID.
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
    // Runs on the IO dispatcher given by withContext, and reads the whole photo into memory before
    // upload.
    val bytes = context.contentResolver.openInputStream(photo)!!.use { it.readBytes() }
    // The part uses the field name images and a fixed file name whatever the picked file is
    // called. It is sent as a one-item list.
    val image = MultipartBody.Part.createFormData("images", "photo.jpg", bytes.toRequestBody("image/*".toMediaType()))
    ApiClient.apiService.generateImage(listOf(image), userId.toString().toRequestBody(), templateId.toRequestBody(), deviceId.toRequestBody())
}
