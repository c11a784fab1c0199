// Stand-in for Google Sign-In: gives the Intent that opens the sign-in screen.
package com.google.android.gms.auth.api.signin

import android.content.Intent

/**
 * Lacks the real client's signOut and silentSignIn.
 */
class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
}
