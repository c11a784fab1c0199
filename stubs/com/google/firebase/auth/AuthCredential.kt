// Stand-in for Firebase Auth: a provider's token, as handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

/**
 * The real AuthCredential is abstract and hides the token.
 */
class AuthCredential internal constructor(val provider: String, val token: String)
