// Stand-in for Google Sign-In: what the app asks the sign-in screen for (the server client id it
// wants an ID token for; every stand-in account carries its email).
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String): Builder {
            this.serverClientId = serverClientId
            return this
        }

        /**
         * Ignored here; the real builder adds the email scope.
         */
        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}
