/*
 * Base for the Robolectric tests. Each test starts with DatabaseServer running and emptied, nobody
 * signed in, the first run over, and audio and storage permissions granted. Helpers build
 * activities, sign a user in, make PNG bytes and serve a picture through a content provider.
 * waitUntil is how tests see the results of background calls, because Robolectric's main looper
 * only runs when idled.
 */
package kg.chips.luckychat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.squareup.picasso.PicassoProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kg.chips.luckychat.helpers.PrefUtils
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DatabaseServer

/**
 * Shared setup: the stand-in database server runs empty, nobody is signed in, the first run is over
 * and the permissions are granted.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServices() {
        DatabaseServer.start()
        // Clearing after start empties the data even when an earlier test already started the
        // server.
        DatabaseServer.clear()
        FirebaseAuth.getInstance().signOut()
        // Registers Picasso's provider before any activity asks Picasso to load an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        PrefUtils.firstRun = false
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Runs the main looper until the condition holds, as background answers come in. */
    fun waitUntil(condition: () -> Boolean) {
        // The wait lasts ten seconds in all. After that, check throws IllegalStateException with
        // the message "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs everything posted to the main looper so far, including callbacks that
            // background threads have handed over.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep lets background threads post more work before the next idle.
            Thread.sleep(20)
        }
    }

    fun signIn(email: String = "ann@example.com"): FirebaseUser {
        val auth = FirebaseAuth.getInstance()
        // The tasks these calls return are not awaited, and currentUser is read right after the
        // second one.
        auth.createUserWithEmailAndPassword(email, "secret")
        auth.signInWithEmailAndPassword(email, "secret")
        return auth.currentUser!!
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Encodes a blank width×height ARGB bitmap as PNG. For example, png(4, 2) gives a 4×2 picture
     * that later checks identify by its width of 4.
     */
    fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** What the device's picture picker hands back: a content: Uri serving these bytes as image/png. */
    fun picked(bytes: ByteArray): Intent {
        // Each call overwrites the same cache file, so only the latest picked picture is served.
        File(RuntimeEnvironment.getApplication().cacheDir, "picture").writeBytes(bytes)
        Robolectric.setupContentProvider(Pictures::class.java, "pictures")
        return Intent().setData(Uri.parse("content://pictures/picture"))
    }

    class Pictures : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Every Uri opens the same cache file read-only, whatever its path.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "picture"), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Only getType and openFile serve data. The other provider calls return null or 0.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Takes the next intent that startActivity recorded, removing it, so a second call sees the
     * one after it.
     */
    fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity
}
