// Stand-in for Google's sign-in service, which can't be had here: the account comes from the system
// properties google.email, google.name and google.photo, and there is none when google.email is unset.
package com.cymetia.imehubai.stubs

data class GoogleAccount(val email: String, val displayName: String, val photoUrl: String?)

fun googleSignIn(): GoogleAccount? = System.getProperty("google.email")?.let {
    GoogleAccount(it, System.getProperty("google.name") ?: it, System.getProperty("google.photo"))
}
