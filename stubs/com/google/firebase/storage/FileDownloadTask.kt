// Stand-in for Firebase Storage's FileDownloadTask: the copy of one stored object into a file.
package com.google.firebase.storage

class FileDownloadTask internal constructor() : StorageTask<FileDownloadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)
}
