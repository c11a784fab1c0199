/*
 * Covers LoginActivity, the language choice and SettingsActivity. This includes email, Google and
 * Facebook sign-in, blank or wrong input, the first-run language dialog, and the record that
 * sign-in writes under users/<uid>/info in DatabaseServer. login fills both fields and calls the
 * activity's login handler directly. Sign-in tests then wait until a started activity is recorded
 * and check that it is MainActivity. The active language is read from the label of the tab tagged
 * tag1, which follows the saved locale.
 */
package kg.chips.luckychat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.TabHost
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import kg.chips.luckychat.helpers.PrefUtils
import kg.chips.luckychat.ui.screens.LoginActivity
import kg.chips.luckychat.ui.screens.MainActivity
import kg.chips.luckychat.ui.screens.SettingsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.DatabaseServer

class LoginTest : AppTest() {
    private fun loginLabel(activity: Activity) =
        shadowOf(shadowOf(activity.findViewById<TabHost>(R.id.tabHost)).getSpecByTag("tag1")).indicatorLabel

    private fun login(email: String, password: String): LoginActivity {
        val activity = start(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.username).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        // The handler is called directly with the username field as its view argument.
        activity.login(activity.findViewById(R.id.username))
        return activity
    }

    private fun assertOpensMain(activity: Activity) {
        // Uses peek, not pop, so assertOpensMain can still take the intent afterwards.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    private fun info(uid: String) = JSONObject(DatabaseServer.get("users/$uid/info"))

    /**
     * Looks for the key in quotes in the raw JSON text.
     */
    private fun has(uid: String, key: String) = DatabaseServer.get("users/$uid/info").contains("\"$key\"")

    @Test
    fun savedLanguageIsAppliedAtStart() {
        PrefUtils.locale = "ru"
        // Running the application's onCreate again applies the saved locale before the activity
        // starts.
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals("Вход", loginLabel(start(LoginActivity::class.java)))
    }

    @Test
    fun firstRunAsksForTheLanguageOnce() {
        PrefUtils.firstRun = true
        val activity = start(LoginActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.button_ru).performClick()
        // Choosing Russian and confirming saves the locale and finishes the screen. The test then
        // restarts it with the intent it started.
        dialog.findViewById<Button>(R.id.button_ok).performClick()
        assertEquals("ru", PrefUtils.locale)
        assertTrue(activity.isFinishing)
        val again = start(LoginActivity::class.java, nextStarted(activity))
        assertEquals("Вход", loginLabel(again))
        // The restarted screen shows no new dialog, because the first run is over.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun settingsSwitchTheLanguageAndGoBackToMain() {
        val settings = start(SettingsActivity::class.java)
        // The active language's button has white text: English at first, Russian after the switch.
        assertEquals(Color.WHITE, settings.findViewById<Button>(R.id.button_lang_en).currentTextColor)
        settings.findViewById<Button>(R.id.button_lang_ru).performClick()
        assertEquals("ru", PrefUtils.locale)
        val reopened = start(SettingsActivity::class.java, nextStarted(settings))
        assertEquals(Color.WHITE, reopened.findViewById<Button>(R.id.button_lang_ru).currentTextColor)
        assertEquals("Русский", reopened.findViewById<Button>(R.id.button_lang_ru).text)
        // Going back from settings starts MainActivity.
        reopened.onBackPressed()
        assertEquals(MainActivity::class.java.name, nextStarted(reopened).component!!.className)
    }

    @Test
    fun emailSignInOpensMain() {
        signIn()
        // The account is created and then signed out, so login must sign in with the known
        // password.
        FirebaseAuth.getInstance().signOut()
        val activity = login("ann@example.com", "secret")
        assertOpensMain(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankFieldsAreRefusedAndNothingIsSent() {
        var activity = login("", "secret")
        assertEquals("can't be blank", activity.findViewById<EditText>(R.id.username).error)
        activity = login("ann@example.com", "")
        assertEquals("can't be blank", activity.findViewById<EditText>(R.id.password).error)
        // Lets any background work finish before checking that no activity started and nobody is
        // signed in.
        waitUntil { true }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun wrongPasswordShowsTheFailureAndStays() {
        signIn()
        FirebaseAuth.getInstance().signOut()
        val activity = login("ann@example.com", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The failure toast starts with a fixed text, and the screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication failed."))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        signIn()
        // An already signed-in user skips the form and the login screen finishes.
        val activity = start(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun googleSignInOpensMainAndCreatesTheUser() {
        val activity = start(LoginActivity::class.java)
        activity.googleAuth(activity.findViewById(R.id.username))
        val request = shadowOf(activity).nextStartedActivityForResult
        // 6 is the Google sign-in request code. A cancelled result must sign nobody in.
        assertEquals(6, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertNull(FirebaseAuth.getInstance().currentUser)
        val account = GoogleSignInAccount("g1", "google-token", "bob@gmail.com", "Bob", null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account))
        assertOpensMain(activity)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A new Google user gets a systemmsg addressed to itself and a full info record that ends
        // with callState.
        waitUntil { DatabaseServer.get("messages/$uid/$uid/systemmsg") != "null" && has(uid, "callState") }
        val info = info(uid)
        assertEquals("Bob", info.getString("name"))
        assertEquals("bob@gmail.com", info.getString("email"))
        assertEquals("Beginner", info.getString("level"))
        assertEquals("online", info.getString("state"))
        assertEquals("", info.getString("voximplant"))
        assertEquals(0, info.getInt("callState"))
    }

    @Test
    fun facebookSignInOpensMain() {
        DatabaseServer.put("users/other/info", "{\"name\":\"Eve\"}")
        val activity = start(LoginActivity::class.java)
        activity.findViewById<LoginButton>(R.id.fb_login_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result carrying no data signs nobody in.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(FirebaseAuth.getInstance().currentUser)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(LoginButton.EXTRA_TOKEN, "fb-token").putExtra(LoginButton.EXTRA_NAME, "Carl"))
        assertOpensMain(activity)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        waitUntil { has(uid, "voximplant") }
        assertEquals("Carl", info(uid).getString("name"))
        // Unlike the Google path, the Facebook path writes no callState.
        assertFalse(info(uid).has("callState"))
    }

    @Test
    fun signInResultGreetsAndKeepsAnExistingUser() {
        val user = signIn()
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Ann").build())
        FirebaseAuth.getInstance().signOut()
        DatabaseServer.put("users/${user.uid}/info", "{\"name\":\"Ann\",\"level\":\"Advanced\"}")
        val activity = start(LoginActivity::class.java)
        signIn()
        // 12 is the request code the screen takes as a finished sign-in. An existing user is
        // greeted by display name.
        shadowOf(activity).callOnActivityResult(12, Activity.RESULT_OK, Intent())
        assertOpensMain(activity)
        assertEquals("Hi Ann!", ShadowToast.getTextOfLatestToast())
        waitUntil { DatabaseServer.get("messages/${user.uid}/${user.uid}/systemmsg") != "null" }
        // The sleep gives any late write time to land before the test checks that the existing
        // record kept its level and gained no state.
        Thread.sleep(300)
        waitUntil { true }
        assertEquals("Advanced", info(user.uid).getString("level"))
        assertFalse(has(user.uid, "state"))
    }

    @Test
    fun startAsksForStorageAndAudio() {
        // With recording audio denied, the screen's first permission request is for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = start(LoginActivity::class.java)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }
}
