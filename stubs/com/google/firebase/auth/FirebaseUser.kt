// Stand-in for Firebase Auth: a signed-in account's profile as the app reads and edits it.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    displayName: String?,
    email: String?,
    photoUrl: Uri?
) {
    var displayName: String? = displayName
        private set

    var email: String? = email
        internal set

    var photoUrl: Uri? = photoUrl
        private set

    /** Changes only the fields the request set. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.displayNameSet) displayName = request.displayName
        if (request.photoUriSet) photoUrl = request.photoUri
        return Tasks.forResult<Void>(null)
    }

    /**
     * Never asks for a recent sign-in, unlike the real updateEmail.
     */
    fun updateEmail(email: String): Task<Void> = FirebaseAuth.getInstance().changeEmail(this, email)
}
