// Stand-in for Google Sign-In: hands out the client and reads the sign-in screen's result. The
// screen's result is an Intent carrying a GoogleSignInAccount under EXTRA_ACCOUNT; reading it
// registers the account with the FirebaseAuth stand-in under its ID token.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

object GoogleSignIn {
    /** Action of the Intent that GoogleSignInClient.signInIntent returns. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    /** Extra of the sign-in Intent holding the requested server client id. */
    const val EXTRA_SERVER_CLIENT_ID = "serverClientId"

    /** Extra of the result Intent holding the signed-in GoogleSignInAccount (Serializable). */
    const val EXTRA_ACCOUNT = "googleSignInAccount"

    /** Status code of the ApiException when the result carries no account. */
    const val SIGN_IN_CANCELLED = 12501

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(options)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Every result without an account, null data included, fails with SIGN_IN_CANCELLED here;
        // the real SDK reports the status carried in the result, so errors other than a cancel
        // have other codes.
        val account = data?.getSerializableExtra(EXTRA_ACCOUNT) as? GoogleSignInAccount
            ?: return Tasks.forException<GoogleSignInAccount>(ApiException(Status(SIGN_IN_CANCELLED)))
        val idToken = account.idToken
        if (idToken != null) {
            FirebaseAuth.getInstance().registerProviderAccount(
                    GoogleAuthProvider.PROVIDER_ID,
                    idToken,
                    account.id ?: account.email ?: idToken,
                    account.displayName,
                    account.email,
                    account.photoUrl)
        }
        return Tasks.forResult(account)
    }
}
