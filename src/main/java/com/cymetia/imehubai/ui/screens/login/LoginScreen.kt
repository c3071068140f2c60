/*
 * Offers login, registration, guest entry and Google sign-in, backed by a LoginViewModel built
 * through its Factory. The form fields and the register toggle are local remembered state. The
 * toggle adds the name and referral fields and switches what the main button calls. The view
 * model's uiState adds a spinner while loading or an error message. Login, register and guest hand
 * onLoggedIn to the view model to call. The Google path calls it itself right after passing the
 * account on.
 */
package com.cymetia.imehubai.ui.screens.login

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cymetia.imehubai.stubs.googleSignIn

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The factory supplies what LoginViewModel needs to be built, since the default factory is not
    // used.
    val viewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory)
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Name and referral code stay remembered while hidden, so switching modes keeps what was
    // typed.
    var isRegistering by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var referralCode by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("ImeHub AI", style = MaterialTheme.typography.headlineMedium)
        if (isRegistering) {
            OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        if (isRegistering) {
            OutlinedTextField(referralCode, { referralCode = it }, label = { Text("Referral code (optional)") }, modifier = Modifier.fillMaxWidth())
        }
        // Any other state, such as idle or success, adds nothing here.
        when (val state = uiState) {
            is LoginViewModel.LoginUiState.Loading -> CircularProgressIndicator()
            is LoginViewModel.LoginUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            else -> {}
        }
        // The mode is read at click time. Register sends the referral code as typed, even when it
        // is empty.
        Button(onClick = {
            if (isRegistering) viewModel.register(name, email, password, referralCode, onLoggedIn)
            else viewModel.login(email, password, onLoggedIn)
        }, modifier = Modifier.fillMaxWidth()) {
            Text(if (isRegistering) "Register" else "Login")
        }
        TextButton(onClick = { isRegistering = !isRegistering }) {
            Text(if (isRegistering) "Have an account? Log in" else "New here? Create an account")
        }
        // Guest entry hands onLoggedIn to the view model, like login and register.
        OutlinedButton(onClick = { viewModel.continueAsGuest(onLoggedIn) }, modifier = Modifier.fillMaxWidth()) {
            Text("Continue as guest")
        }
        // googleSignIn returns an account or null. A null result only shows the toast and leaves
        // the user on this screen.
        OutlinedButton(onClick = {
            val account = googleSignIn()
            if (account == null) {
                Toast.makeText(context, "Google sign-in is not available", Toast.LENGTH_SHORT).show()
            } else {
                viewModel.handleGoogleSignIn(account.email, account.displayName, account.photoUrl)
                // Called straight after handleGoogleSignIn returns, not handed to the view model
                // as the other paths do.
                onLoggedIn()
            }
        }, modifier = Modifier.fillMaxWidth()) {
            Text("Continue with Google")
        }
    }
}
