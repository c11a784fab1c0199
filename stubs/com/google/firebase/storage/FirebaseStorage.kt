// Stand-in for Firebase Storage: objects are kept as files under the folder named by the system
// property "storage.dir" (default target/storage); "uploads/1.jpg" lives at <dir>/uploads/1.jpg.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor() {

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        internal fun directory() = File(System.getProperty("storage.dir", "target/storage"))
    }
}
