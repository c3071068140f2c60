/*
 * Lets the user buy credits by UPI. Tapping a package selects it and shows the amount, the UPI id
 * and a QR code. The QR code is the server's image when qrCodeUrl is set, otherwise a bitmap made
 * locally by the view model. A signed-in user can then submit the payment's UTR. Packages,
 * transactions, loading, UTR status, UPI id and QR url come from TopUpViewModel's flows, while the
 * selection and the typed UTR are local state. On entry it loads the view model's data for the
 * user and refreshes the user. The UTR status adds a spinner while sending and then a dialog with
 * the outcome message.
 */
package com.cymetia.imehubai.ui.screens.topup

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.cymetia.imehubai.ImeHubApplication
import com.cymetia.imehubai.data.model.CreditPackage
import com.cymetia.imehubai.ui.theme.neonBlue
import com.cymetia.imehubai.ui.theme.premiumSurface

@Composable
fun TopUpScreen() {
    val viewModel = viewModel<TopUpViewModel>()
    val sessionManager = (LocalContext.current.applicationContext as ImeHubApplication).sessionManager
    val user by sessionManager.currentUser.collectAsState()
    val packages by viewModel.packages.collectAsState()
    val transactions by viewModel.transactions.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val utrStatus by viewModel.utrStatus.collectAsState()
    val upiId by viewModel.upiId.collectAsState()
    val qrCodeUrl by viewModel.qrCodeUrl.collectAsState()
    var selectedPackage by remember { mutableStateOf<CreditPackage?>(null) }
    var utr by remember { mutableStateOf("") }

    // Keyed on Unit, so this runs once per entry. The id is the one known in this composition, and
    // the user refresh starts after refreshData is called.
    LaunchedEffect(Unit) {
        viewModel.refreshData(user?.id)
        viewModel.refreshUserData(sessionManager)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text("Top up", style = MaterialTheme.typography.headlineSmall)
            user?.let { Text("Credits: ${it.credits}", color = neonBlue) }
            if (isLoading) CircularProgressIndicator()
        }
        // A card is highlighted when it equals the selected package under ==, and tapping another
        // card moves the selection.
        items(packages) { creditPackage ->
            Card(
                onClick = { selectedPackage = creditPackage },
                colors = CardDefaults.cardColors(containerColor = if (creditPackage == selectedPackage) neonBlue.copy(alpha = 0.3f) else premiumSurface),
                modifier = Modifier.fillMaxWidth()
            ) {
                // For example, a package priced 99 with 100 credits and 20 bonus reads "₹99 · 100
                // + 20 credits".
                Text("₹${creditPackage.price} · ${creditPackage.credits} + ${creditPackage.bonus} credits", modifier = Modifier.padding(16.dp))
            }
        }
        // The payment item is added to the list only while a package is selected.
        selectedPackage?.let { creditPackage ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Pay ₹${creditPackage.price} to $upiId")
                    if (qrCodeUrl != null) {
                        AsyncImage(model = qrCodeUrl, contentDescription = "UPI QR code", modifier = Modifier.size(220.dp))
                    } else {
                        // Remembered on the UPI id and package, so the bitmap is rebuilt only when
                        // one of them changes, not on every recomposition. A null result draws
                        // nothing.
                        val qrCode = remember(upiId, creditPackage) { viewModel.generateQrCode(upiId, creditPackage.price.toString()) }
                        qrCode?.let { Image(it.asImageBitmap(), contentDescription = "UPI QR code", modifier = Modifier.size(220.dp)) }
                    }
                    val userId = user?.id
                    // Without a user the QR code still shows, but no UTR can be submitted.
                    if (userId == null) {
                        Text("Log in to submit your payment")
                    } else {
                        OutlinedTextField(utr, { utr = it }, label = { Text("UTR / reference number") }, modifier = Modifier.fillMaxWidth())
                        // A package with no id is sent as 0. The trailing lambda clears the UTR
                        // field when the view model calls it.
                        Button(onClick = { viewModel.submitUtr(userId, creditPackage.id ?: 0, utr) { utr = "" } }) { Text("Submit") }
                    }
                }
            }
        }
        item { Text("Transactions", style = MaterialTheme.typography.titleMedium) }
        items(transactions) { transaction ->
            Text("${transaction.utr} · ₹${transaction.amount} · ${transaction.credits} credits · ${transaction.status} · ${transaction.date}")
        }
    }

    // This sits outside the LazyColumn, so the spinner and dialog are drawn over the list rather
    // than scrolling with it.
    when (val status = utrStatus) {
        is TopUpViewModel.UtrStatus.Loading -> CircularProgressIndicator()
        is TopUpViewModel.UtrStatus.Success, is TopUpViewModel.UtrStatus.Error -> AlertDialog(
            onDismissRequest = { viewModel.resetUtrStatus() },
            confirmButton = { TextButton(onClick = { viewModel.resetUtrStatus() }) { Text("OK") } },
            text = { Text(if (status is TopUpViewModel.UtrStatus.Success) status.message else (status as TopUpViewModel.UtrStatus.Error).message) }
        )
        else -> {}
    }
}
