// Stand-in for Firebase Auth: a profile edit; only the fields set on the Builder change.
package com.google.firebase.auth

import android.net.Uri

/**
 * Unlike Firebase Auth, which has public getDisplayName and getPhotoUri, this stub keeps the
 * edited values internal.
 */
class UserProfileChangeRequest private constructor(
    internal val displayName: String?,
    internal val displayNameSet: Boolean,
    internal val photoUri: Uri?,
    internal val photoUriSet: Boolean
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false
        private var photoUri: Uri? = null
        private var photoUriSet = false

        fun setDisplayName(name: String?): Builder {
            displayName = name
            displayNameSet = true
            return this
        }

        fun setPhotoUri(uri: Uri?): Builder {
            photoUri = uri
            photoUriSet = true
            return this
        }

        fun build(): UserProfileChangeRequest =
            UserProfileChangeRequest(displayName, displayNameSet, photoUri, photoUriSet)
    }
}
