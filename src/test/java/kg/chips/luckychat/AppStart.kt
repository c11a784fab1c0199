/*
 * Launches the app's launcher activity as on a first run and renders its window, with the latest
 * dialog centred on top, into a PNG file. AppTest's setup clears firstRun, so start() sets it back
 * before the activity is built, then idles the main looper once so the first-run dialog is shown
 * and laid out before drawing.
 */
package kg.chips.luckychat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import kg.chips.luckychat.helpers.PrefUtils
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (see README): opens the app on its first run as Android's launcher does, with the
 * stand-in database server running, and saves the screen, with any dialog on it, to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        // This must follow AppTest's @Before, which sets firstRun to false.
        PrefUtils.firstRun = true
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The activity class comes from the launch intent, so the test follows whichever activity
        // the manifest declares as the launcher.
        val activity = Robolectric.buildActivity(Class.forName(launch!!.component!!.className)
                .asSubclass(android.app.Activity::class.java), launch).setup().get()
        // A condition that holds at once makes waitUntil idle the main looper exactly once.
        waitUntil { true }
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        screen.draw(canvas)
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { dialog: View ->
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
