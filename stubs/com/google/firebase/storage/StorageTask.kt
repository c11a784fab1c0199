// Stand-in for Firebase Storage's StorageTask: runs its file work on a background thread and
// delivers the outcome on the main thread (progress once, then success or failure). All state
// changes happen on the main thread.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Unlike the real class, this is not a Task, so Tasks.await and continueWithTask do not apply. It
 * lacks cancel, pause and resume, and reports progress once rather than as bytes move.
 */
open class StorageTask<T> {
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val successListeners = ArrayList<OnSuccessListener<in T>>()
    private val failureListeners = ArrayList<OnFailureListener>()
    private val progressListeners = ArrayList<OnProgressListener<in T>>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): StorageTask<T> {
        if (done) post { deliver(listOf(listener), emptyList(), emptyList()) } else successListeners.add(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): StorageTask<T> {
        if (done) post { deliver(emptyList(), listOf(listener), emptyList()) } else failureListeners.add(listener)
        return this
    }

    fun addOnProgressListener(listener: OnProgressListener<in T>): StorageTask<T> {
        if (done) post { deliver(emptyList(), emptyList(), listOf(listener)) } else progressListeners.add(listener)
        return this
    }

    internal fun start(work: () -> T) {
        executor.execute {
            val outcome = runCatching(work)
            post {
                done = true
                result = outcome.getOrNull()
                error = outcome.exceptionOrNull()?.let { it as? Exception ?: RuntimeException(it) }
                deliver(successListeners.toList(), failureListeners.toList(), progressListeners.toList())
                successListeners.clear()
                failureListeners.clear()
                progressListeners.clear()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(
        success: List<OnSuccessListener<in T>>,
        failure: List<OnFailureListener>,
        progress: List<OnProgressListener<in T>>
    ) {
        val e = error
        if (e != null) {
            failure.forEach { it.onFailure(e) }
        } else {
            progress.forEach { it.onProgress(result as T) }
            success.forEach { it.onSuccess(result as T) }
        }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    internal companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "firebase-storage").apply { isDaemon = true }
        }
    }
}
