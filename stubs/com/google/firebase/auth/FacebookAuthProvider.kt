// Stand-in for Firebase Auth: turns a Facebook access token into a credential.
package com.google.firebase.auth

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(PROVIDER_ID, accessToken)
}
