/*
 * Holds the signed-in user, a guest flag and a store-visibility flag as StateFlows for the UI. The
 * user and guest flag are mirrored in the ImeHubAI_prefs shared preferences and are restored when
 * the single instance is built. login writes the user fields and clears guest mode; updateCredits
 * goes back through login. logout wipes the stored values, and loginAsGuest marks guest mode and
 * nulls the user. storeVisible is kept only in memory.
 */
package com.cymetia.imehubai.data.local

import android.content.Context
import android.util.Log
import com.cymetia.imehubai.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: SessionManager? = null
        
        fun getInstance(context: Context): SessionManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SessionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val prefs = context.getSharedPreferences("ImeHubAI_prefs", Context.MODE_PRIVATE)
    /**
     * Property initializers run in declaration order, so prefs must be declared above this line
     * for getUserFromPrefs to read it.
     */
    private val _currentUser = MutableStateFlow<User?>(getUserFromPrefs())
    val currentUser = _currentUser.asStateFlow()
    private val _isGuest = MutableStateFlow(prefs.getBoolean("is_guest", false))
    val isGuest = _isGuest.asStateFlow()
    /**
     * Not persisted, so it is false after every process start until PopupDialog reports the server
     * value.
     */
    private val _storeVisible = MutableStateFlow(false)
    val storeVisible = _storeVisible.asStateFlow()

    fun login(user: User) {
        // getUserFromPrefs treats a missing or empty email as signed out, so a user without one
        // could not be restored.
        if (user.email.isNullOrEmpty()) {
            Log.e("SessionManager", "Cannot login: User email is null or empty")
            return
        }
        
        try {
            prefs.edit().apply {
                // Null fields fall back to id 0, name "User" and credits 20, the same defaults
                // getUserFromPrefs uses when reading.
                putInt("id", user.id ?: 0)
                putString("email", user.email)
                putString("name", user.name ?: "User")
                putString("profilePicUrl", user.profilePicUrl)
                putInt("credits", user.credits ?: 20)
                putString("referralCode", user.referralCode)
                putString("subscriptionPlan", user.subscriptionPlan)
                
                // Unmark guest mode when someone logs in
                putBoolean("is_guest", false)
                apply()
            }
            _currentUser.value = user
            _isGuest.value = false
        } catch (e: Exception) {
            Log.e("SessionManager", "Error saving user session: ${e.message}")
        }
    }

    fun logout() {
        // Clears every key in this preferences file, including is_guest, so the next launch starts
        // with no user and no guest mode.
        prefs.edit().clear().apply()
        _currentUser.value = null
        _isGuest.value = false
    }

    fun loginAsGuest() {
        prefs.edit().putBoolean("is_guest", true).apply()
        _isGuest.value = true
        _currentUser.value = null
    }
    
    fun setStoreVisible(visible: Boolean) {
        _storeVisible.value = visible
    }

    /**
     * Does nothing when no user is signed in. Because it goes through login, the empty-email check
     * and the full re-save both apply.
     */
    fun updateCredits(newCredits: Int) {
        val current = _currentUser.value
        if (current != null) {
            val updated = current.copy(credits = newCredits)
            login(updated) // Re-saves to prefs and updates flow
        }
    }

    private fun getUserFromPrefs(): User? {
        val id = prefs.getInt("id", 0)
        val email = prefs.getString("email", null)
        
        // Ensure email is not empty before returning a user
        return if (!email.isNullOrEmpty()) {
            User(
                id = id,
                email = email,
                name = prefs.getString("name", "User"),
                profilePicUrl = prefs.getString("profilePicUrl", null),
                credits = prefs.getInt("credits", 20),
                referralCode = prefs.getString("referralCode", null),
                subscriptionPlan = prefs.getString("subscriptionPlan", "free")
            )
        } else {
            null
        }
    }
}
