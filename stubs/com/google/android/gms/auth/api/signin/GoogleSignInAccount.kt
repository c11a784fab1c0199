// Stand-in for Google Sign-In: the account the sign-in screen hands back (Serializable, so it can
// travel as an Intent extra; the photo Uri is kept as a String for that).
package com.google.android.gms.auth.api.signin

import android.net.Uri
import java.io.Serializable

/**
 * Serializable here, whereas the real Google Sign-In account is Parcelable.
 */
class GoogleSignInAccount(
    val id: String?,
    val idToken: String?,
    val email: String?,
    val displayName: String?,
    photoUrl: Uri?
) : Serializable {
    private val photoUrlString: String? = photoUrl?.toString()

    val photoUrl: Uri?
        get() = photoUrlString?.let { Uri.parse(it) }

    companion object {
        private const val serialVersionUID = 1L
    }
}
