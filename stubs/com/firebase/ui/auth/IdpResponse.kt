// Stand-in for FirebaseUI Auth: what a FirebaseUI sign-in screen's result Intent carries.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val email: String?) {

    companion object {
        /** Extra of the result Intent holding the signed-in email. */
        const val EXTRA_EMAIL = "email"

        /** Null when there is no result Intent. */
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? =
            data?.let { IdpResponse(it.getStringExtra(EXTRA_EMAIL)) }
    }
}
