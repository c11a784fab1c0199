/*
 * Robolectric tests of ProfileActivity: showing the account's name, email, level and photo,
 * editing each field through its edit and save buttons, and replacing the photo with a picked
 * image. Each test signs in and seeds the user's info node through DatabaseServer. It then starts
 * the activity and checks the views, the raw JSON in the database and the FirebaseUser. The
 * DecodingMedia shadow and native graphics give bitmaps real pixels, so image sizes and encoded
 * bytes can be checked after a pick.
 */
package kg.chips.luckychat

import android.app.Activity
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import java.io.File
import kg.chips.luckychat.ui.screens.MainActivity
import kg.chips.luckychat.ui.screens.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import standin.DatabaseServer

/** Robolectric's own MediaStore shadow hands out a blank 100x100 bitmap; this decodes the picked bytes. */
@Implements(MediaStore.Images.Media::class)
class DecodingMedia {
    companion object {
        /**
         * Replaces the static MediaStore.Images.Media.getBitmap while this shadow is active, so a
         * picked 1000x600 PNG comes back at 1000x600.
         */
        @JvmStatic @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri))
    }
}

/**
 * Native mode makes decoding and compressing work on real pixels, which the width, height and
 * first-byte checks in changesThePhoto rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DecodingMedia::class])
class ProfileTest : AppTest() {
    /**
     * Replaces the whole info node, so a key left out of json is absent there;
     * keepsTheLevelWhenTheNodeHasNone relies on this.
     */
    private fun put(user: FirebaseUser, json: String) = DatabaseServer.put("users/${user.uid}/info", json)

    private fun info(user: FirebaseUser, key: String) = DatabaseServer.get("users/${user.uid}/info/$key")

    private fun open() = start(ProfileActivity::class.java)

    private fun <T : View> Activity.at(id: Int) = findViewById<T>(id)!!

    private fun level(profile: Activity) = profile.at<Spinner>(R.id.profileUserLevel).selectedItem

    /**
     * Width of the shown bitmap, used to tell images apart: 40 for the account photo, 1000 for the
     * picked one.
     */
    private fun shown(profile: Activity) = (profile.at<ImageView>(R.id.profileUserImage).drawable as BitmapDrawable).bitmap.width

    @Test
    fun showsTheAccountAndItsLevelAndTheUpArrowClosesIt() {
        val user = signIn()
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(png(40, 30)) }
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Ann").setPhotoUri(Uri.fromFile(photo)).build())
        put(user, "{\"level\":\"Advanced\"}")
        val main = start(MainActivity::class.java)
        main.at<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        // Starts the profile with the very Intent the header click produced, so the test covers
        // that Intent as well as the screen.
        val profile = start(ProfileActivity::class.java, nextStarted(main))
        assertEquals("Ann", profile.at<EditText>(R.id.profileUserName).text.toString())
        assertEquals("ann@example.com", profile.at<EditText>(R.id.profileUserEmail).text.toString())
        assertFalse(profile.at<View>(R.id.profileUserName).isEnabled || profile.at<View>(R.id.profileUserEmail).isEnabled)
        // Level and photo load after start, so both are awaited; width 40 shows the account's own
        // photo was loaded.
        waitUntil { level(profile) == "Advanced" && shown(profile) == 40 }
        val bar = profile.at<Toolbar>(androidx.appcompat.R.id.action_bar)
        // Index 1 receives the image's y in the window; it must not be above the bar's bottom, so
        // nothing is hidden under the bar.
        val content = IntArray(2).also(profile.at<View>(R.id.profileUserImage)::getLocationInWindow)
        assertTrue(bar.isShown && content[1] >= bar.bottom)
        (0 until bar.childCount).map(bar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun keepsTheLevelWhenTheNodeHasNone() {
        put(signIn(), "{\"name\":\"Ann\"}")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).create().get()
        profile.at<Spinner>(R.id.profileUserLevel).setSelection(2)
        // The JSONException log marks that the node without a level was read; only then is it sure
        // the selection, index 2 or Advanced, survived.
        waitUntil { ShadowLog.getLogsForTag("kg.chips.luckychat").any { it.msg.startsWith("JSONException") } }
        assertEquals("Advanced", level(profile))
    }

    @Test
    fun savesNameEmailAndLevel() {
        val user = signIn()
        put(user, "{\"level\":\"Beginner\"}")
        val profile = open()
        // For each field, edit enables it and swaps the edit button for save; save disables it and
        // swaps them back.
        for ((edit, save, field) in listOf(Triple(R.id.editUserName, R.id.saveUserName, R.id.profileUserName),
                Triple(R.id.editUserEmail, R.id.saveUserEmail, R.id.profileUserEmail),
                Triple(R.id.editUserLevel, R.id.saveUserLevel, R.id.profileUserLevel))) {
            profile.at<View>(edit).performClick()
            assertTrue(profile.at<View>(field).isEnabled)
            assertEquals(View.GONE to View.VISIBLE, profile.at<View>(edit).visibility to profile.at<View>(save).visibility)
            when (val view = profile.at<View>(field)) {
                is EditText -> view.setText(if (field == R.id.profileUserName) "Bea" else "bea@example.com")
                is Spinner -> view.setSelection(1)
            }
            profile.at<View>(save).performClick()
            assertFalse(profile.at<View>(field).isEnabled)
            assertEquals(View.VISIBLE to View.GONE, profile.at<View>(edit).visibility to profile.at<View>(save).visibility)
        }
        // Only the level is awaited; by then the name and email must also be in the node, quoted
        // as JSON, and in the account.
        waitUntil { info(user, "level") == "\"Intermediate\"" }
        assertEquals("\"Bea\" \"bea@example.com\"", info(user, "name") + " " + info(user, "email"))
        assertEquals("Bea bea@example.com", user.displayName + " " + user.email)
        val again = open()
        assertEquals("Bea", again.at<EditText>(R.id.profileUserName).text.toString())
        assertEquals("bea@example.com", again.at<EditText>(R.id.profileUserEmail).text.toString())
        waitUntil { level(again) == "Intermediate" }
    }

    @Test
    fun changesThePhoto() {
        val user = signIn()
        val profile = open()
        profile.at<View>(R.id.profileUserImage).performClick()
        val picker = shadowOf(profile).nextStartedActivityForResult
        // The picker is started for result with code 234, and both results below answer that same
        // Intent.
        assertEquals(234, picker.requestCode)
        val picked = picked(png(1000, 600))
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_CANCELED, picked)
        assertTrue(shown(profile) != 1000)
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        assertEquals(1000, shown(profile))
        waitUntil { info(user, "imageUrl") != "null" }
        val name = info(user, "imageUrl").trim('"')
        assertTrue(name, name.matches(Regex("_firebase_storage_\\d+\\.png")))
        val stored = File(System.getProperty("storage.dir"), "images/$name").readBytes()
        // JPEG data starts with 0xFF and PNG with 0x89, so the upload is JPEG despite its .png
        // name.
        assertEquals(0xFF.toByte(), stored[0])
        val uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.size)
        // The 1000x600 pick is stored at a quarter of each side, 250x150, keeping its shape.
        assertEquals(250 to 150, uploaded.width to uploaded.height)
        val local = File(Environment.getExternalStorageDirectory(), "DevSpeech/Messages/DevSpeechImages/$name")
        assertEquals(250, BitmapFactory.decodeFile(local.path).width)
        assertTrue(user.photoUrl.toString().endsWith("mainphoto.jpg"))
    }
}
