// Stand-in for Firebase Storage's UploadTask: the upload of one object into the storage folder.
package com.google.firebase.storage

import android.net.Uri

class UploadTask internal constructor() : StorageTask<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(
        val metadata: StorageMetadata?,
        val uploadSessionUri: Uri?,
        val bytesTransferred: Long,
        val totalByteCount: Long
    )
}
