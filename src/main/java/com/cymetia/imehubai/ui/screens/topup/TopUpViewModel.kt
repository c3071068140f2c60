/*
 * Backs a top-up screen. On creation it loads credit packages and a UPI payee config from
 * ApiClient.apiService, and it exposes these, the transaction history and the UTR submission state
 * as StateFlows. It also builds a UPI payment QR bitmap on the device. Each network call runs in
 * its own viewModelScope coroutine, so the calls refreshData starts finish in no fixed order, and
 * each one writes only its own flow. submitUtr moves utrStatus from Idle to Loading and then to
 * Success or Error, and it stays there until resetUtrStatus is called.
 */
package com.cymetia.imehubai.ui.screens.topup

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymetia.imehubai.data.local.SessionManager
import com.cymetia.imehubai.data.model.CreditPackage
import com.cymetia.imehubai.data.model.Transaction
import com.cymetia.imehubai.data.network.ApiClient
import java.util.EnumMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TopUpViewModel : ViewModel() {

    private val _packages = MutableStateFlow<List<CreditPackage>>(emptyList())
    val packages: StateFlow<List<CreditPackage>> = _packages

    private val _transactions = MutableStateFlow<List<Transaction>>(emptyList())
    val transactions: StateFlow<List<Transaction>> = _transactions

    /**
     * Starts true because init at once launches fetchPackages, whose finally block clears it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _utrStatus = MutableStateFlow<UtrStatus>(UtrStatus.Idle)
    val utrStatus: StateFlow<UtrStatus> = _utrStatus

    /**
     * Only a non-empty upi_id from fetchUpiConfig replaces this value.
     */
    private val _upiId = MutableStateFlow("payee@upi") // Default fallback
    val upiId: StateFlow<String> = _upiId

    private val _qrCodeUrl = MutableStateFlow<String?>(null)
    val qrCodeUrl: StateFlow<String?> = _qrCodeUrl

    init {
        fetchPackages()
        fetchUpiConfig()
    }

    fun refreshData(userId: Int?) {
        fetchPackages()
        fetchUpiConfig()
        // A null id refreshes only packages and UPI config, since history needs a user.
        if (userId != null) {
            fetchTransactions(userId)
        }
    }

    fun refreshUserData(sessionManager: SessionManager) {
        viewModelScope.launch {
            try {
                val currentUser = sessionManager.currentUser.value
                // Does nothing when no user is stored; otherwise login replaces the stored user
                // with the server's copy.
                if (currentUser?.id != null) {
                    val updatedUser = ApiClient.apiService.getUser(currentUser.id)
                    sessionManager.login(updatedUser) 
                }
            } catch (e: Exception) {
                Log.e("TopUpViewModel", "Error refreshing user: ${e.message}")
            }
        }
    }

    private fun fetchUpiConfig() {
        viewModelScope.launch {
            try {
                val config = ApiClient.apiService.getUpiConfig()
                val serverUpi = config["upi_id"]
                val serverQr = config["qr_code_url"]
                
                // A missing or empty key keeps the current value, so a config that carries only
                // one field updates only that flow.
                if (!serverUpi.isNullOrEmpty()) _upiId.value = serverUpi
                if (!serverQr.isNullOrEmpty()) _qrCodeUrl.value = serverQr
                
            } catch (e: Exception) {
                Log.e("TopUpViewModel", "Failed to fetch UPI config: ${e.message}")
            }
        }
    }

    private fun fetchPackages() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val apiPackages = ApiClient.apiService.getPackages("android")
                if (apiPackages.isNotEmpty()) {
                    _packages.value = apiPackages
                } else {
                    // Throwing sends an empty result into the catch, so an empty response and a
                    // failed call both end with an empty list and a log line.
                    throw Exception("No packages found")
                }
            } catch (e: Exception) {
                Log.e("TopUpViewModel", "Error fetching packages: ${e.message}")
                _packages.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun fetchTransactions(userId: Int) {
        viewModelScope.launch {
            try {
                val history = ApiClient.apiService.getTransactions(userId)
                // On failure the previous list is kept.
                _transactions.value = history
            } catch (e: Exception) {
                Log.e("TopUpViewModel", "Error fetching transactions: ${e.message}")
            }
        }
    }

    fun submitUtr(userId: Int, packageId: Int, utr: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _utrStatus.value = UtrStatus.Loading
            try {
                val data = mapOf(
                    "user_id" to userId.toString(),
                    "package_id" to packageId.toString(),
                    "utr" to utr
                )
                val response = ApiClient.apiService.submitUtr(data)
                // The fallback text is used when the response has no "message" key.
                _utrStatus.value = UtrStatus.Success(response["message"] ?: "Transaction submitted successfully credit will add in 5-10 minutes")
                
                // This launches a separate coroutine, so onSuccess can run before the refreshed
                // history arrives.
                fetchTransactions(userId)
                onSuccess()
            } catch (e: Exception) {
                _utrStatus.value = UtrStatus.Error(e.message ?: "Failed to submit UTR")
            }
        }
    }

    fun resetUtrStatus() {
        _utrStatus.value = UtrStatus.Idle
    }

    /**
     * Generate a high-contrast QR for Android UPI apps
     */
    fun generateQrCode(upiId: String, amount: String, name: String = "ImeHub AI"): Bitmap? {
        val upiUrl = "upi://pay?pa=$upiId&pn=$name&am=$amount&cu=INR"
        
        return try {
            val hints = EnumMap<com.google.zxing.EncodeHintType, Any>(com.google.zxing.EncodeHintType::class.java)
            // A one-module quiet zone replaces ZXing's default of four, which leaves more of the
            // 512 pixels for the code itself.
            hints[com.google.zxing.EncodeHintType.MARGIN] = 1
            
            val writer = com.google.zxing.qrcode.QRCodeWriter()
            val bitMatrix = writer.encode(upiUrl, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512, hints)
            
            // The size is read back from the matrix; a 512 by 512 request means 262,144 setPixel
            // calls.
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha, which is enough for pure black and white and uses half the
            // memory of ARGB_8888.
            val bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            bmp
        } catch (e: Exception) {
            // Any encoding or bitmap failure returns null, which the caller must handle.
            Log.e("TopUpViewModel", "QR Generation failed: ${e.message}")
            null
        }
    }

    /**
     * Idle and Loading carry no data, while Success and Error carry the message to show.
     */
    sealed class UtrStatus {
        object Idle : UtrStatus()
        object Loading : UtrStatus()
        data class Success(val message: String) : UtrStatus()
        data class Error(val message: String) : UtrStatus()
    }
}
