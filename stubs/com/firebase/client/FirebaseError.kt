// Stand-in for the legacy Firebase client's FirebaseError: an error code and message.
package com.firebase.client

class FirebaseError(val code: Int, val message: String) {
    override fun toString() = "FirebaseError: $message"
}
