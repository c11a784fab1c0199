// Stand-in for Firebase Storage's StorageReference: a path in the bucket, backed by a file under
// FirebaseStorage's folder.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val objectPath: String) {

    val path: String get() = "/$objectPath"
    val name: String get() = objectPath.substringAfterLast('/')

    private val file: File get() = File(FirebaseStorage.directory(), objectPath)

    fun child(path: String): StorageReference =
        StorageReference((objectPath.split('/') + path.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask().also { it.start { store(bytes) } }

    /** Reads file: Uris directly and other Uris (content:) through the ContentResolver. */
    fun putFile(uri: Uri): UploadTask = UploadTask().also { task ->
        task.start {
            val bytes = if (uri.scheme == "file") {
                File(uri.path!!).readBytes()
            } else {
                application().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw FileNotFoundException("Cannot read $uri")
            }
            store(bytes)
        }
    }

    /** Copies the stored bytes into target. */
    fun getFile(target: File): FileDownloadTask = FileDownloadTask().also { task ->
        task.start {
            val size = existing().copyTo(target, overwrite = true).length()
            FileDownloadTask.TaskSnapshot(size, size)
        }
    }

    fun delete(): Task<Void> {
        val source = TaskCompletionSource<Void>()
        StorageTask.executor.execute {
            if (file.isFile && file.delete()) source.setResult(null) else source.setException(missing())
        }
        return source.task
    }

    /** A file: Uri of the stored object. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(missing())

    private fun store(bytes: ByteArray): UploadTask.TaskSnapshot {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        val size = bytes.size.toLong()
        return UploadTask.TaskSnapshot(StorageMetadata(this), Uri.fromFile(file), size, size)
    }

    private fun existing(): File = if (file.isFile) file else throw missing()

    /**
     * Real Storage fails with a StorageException for a missing object; here callers get a
     * FileNotFoundException instead.
     */
    private fun missing() = FileNotFoundException("Object does not exist at location: $path")

    private fun application(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    override fun toString() = "gs://stand-in$path"
}
