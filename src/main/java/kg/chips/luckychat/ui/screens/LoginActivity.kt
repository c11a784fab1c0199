/*
 * Shows the sign-in screen and hands off to MainActivity once Firebase Auth holds a user. onCreate
 * requests storage and audio permissions, jumps straight to MainActivity when a session already
 * exists, builds a two-tab layout and wires Google and Facebook sign-in, while login() covers
 * email and password. Provider results arrive in onActivityResult, which routes them by request
 * code and also forwards every result to the Facebook CallbackManager. After a provider sign-in
 * succeeds, putToDataBase fetches the users and messages trees over REST and seeds this user's
 * nodes only when the uid key is absent. On first run a language dialog stores the choice and
 * restarts the activity.
 */
package kg.chips.luckychat.ui.screens

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.firebase.client.Firebase
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.yariksoffice.lingver.Lingver
import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.PrefUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Three distinct codes, one for each separate permission request issued by
 * checkAndRequestPermissions.
 */
const val WRITE_STORAGE_PERMISSION_CODE = 100
const val READ_STORAGE_PERMISSION_CODE = 101
const val RECORD_AUDIO_PERMISSION_CODE = 102
/**
 * RC_SIGN_IN and GOOGLE_AUTH pick the branch in onActivityResult, so they must differ from each
 * other for the routing to work.
 */
const val RC_SIGN_IN = 12
const val GOOGLE_AUTH = 6

class LoginActivity : AppCompatActivity() {

    /**
     * Read as the email argument of signInWithEmailAndPassword in login().
     */
    private lateinit var   username: EditText
    private lateinit var   password: EditText
    /**
     * Set in onCreate and set again to the same FirebaseAuth.getInstance() in
     * handleFacebookAccessToken.
     */
    private lateinit var   mAuth: FirebaseAuth
    private lateinit var   mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in onCreate; onActivityResult calls it for every result, so it must exist before any
     * result comes back.
     */
    private lateinit var   mCallbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the session check, so the permission prompts are issued even when a
        // signed-in user is forwarded at once.
        checkAndRequestPermissions()

        mAuth = FirebaseAuth.getInstance()

        // A persisted Firebase session skips the login form and opens MainActivity directly.
        if(mAuth.currentUser != null){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        setContentView(R.layout.activity_login)
        // Only on the first launch does this show the language dialog, whose OK button restarts
        // LoginActivity.
        chooseLocaleIfFirstRun()

        val tabHost = findViewById<TabHost>(R.id.tabHost)
        // A TabHost found by id rather than hosted by a TabActivity needs setup() before addTab,
        // or adding tabs throws.
        tabHost.setup()

        // Tab "tag1" shows the login pane tab1 and "tag2" the registration pane tab2; index 0
        // opens on login.
        var tabSpec = tabHost.newTabSpec("tag1")
        tabSpec.setContent(R.id.tab1)
        tabSpec.setIndicator(getString(R.string.login))
        tabHost.addTab(tabSpec)

        tabSpec = tabHost.newTabSpec("tag2")
        tabSpec.setContent(R.id.tab2)
        tabSpec.setIndicator(getString(R.string.reg))
        tabHost.addTab(tabSpec)

        tabHost.currentTab = 0

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)

        // Requesting an ID token with the web client id makes the returned account carry the token
        // that firebaseAuthWithGoogle turns into a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()


        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)


        // The LoginButton callback fires only after mCallbackManager.onActivityResult forwards the
        // Facebook result to it.
        mCallbackManager = CallbackManager.Factory.create()
        val loginButton = findViewById<LoginButton>(R.id.fb_login_button)
        loginButton.setReadPermissions("email", "public_profile")
        loginButton.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            // Success passes the token to Firebase; cancel and error only log, leaving the user on
            // this screen.
            override fun onSuccess(loginResult: LoginResult) {
                Log.d(TAG, "facebook:onSuccess:$loginResult")
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Log.d(TAG, "facebook:onCancel:")
            }

            override fun onError(error: FacebookException) {
                Log.d(TAG, "facebook:onError:$error")
            }
        })

    }

    /**
     * RC_SIGN_IN results act on resultCode alone, GOOGLE_AUTH results are decoded into a Google
     * account, and every result, whatever its code, is then passed to the Facebook callback
     * manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data)

            if (resultCode == Activity.RESULT_OK) {
                // The !! below throws NullPointerException if RESULT_OK arrives without a
                // signed-in Firebase user.
                val user = FirebaseAuth.getInstance().currentUser

                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                putToDataBase(user!!.displayName, user.email)
                finish()

                Toast.makeText(this@LoginActivity, "Hi " + user.displayName + "!", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == GOOGLE_AUTH) {
            try {

                // getResult rethrows a failed or cancelled sign-in as ApiException, which is
                // logged below; any other exception gets its own log line.
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                // Google Sign In was successful, authenticate with Firebase
                firebaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                Log.w(TAG, "Google sign in failed", e)
            }catch (e: Exception){
                Log.w(TAG, "Google sign in exception ", e)
            }

        }
        // Called for every request code; the manager handles only the codes the Facebook SDK uses.
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * firstRun is cleared before the dialog appears, so it is shown once even if closed without
     * OK; selectedLang starts at the stored locale, so OK with no choice keeps it.
     */
    private fun chooseLocaleIfFirstRun(){

        if(PrefUtils.firstRun){
            PrefUtils.firstRun = false

            var selectedLang = PrefUtils.locale

            val builder = AlertDialog.Builder(this)

            val linear = LinearLayout(this)
            linear.layoutParams =
                    LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            // Inflated against linear only for layout params, with attach false, then added by
            // hand below.
            val inflatedView =
                    layoutInflater.inflate(
                            R.layout.switch_lang_layout,
                            linear,
                            false
                    )


            val buttonEn = inflatedView.findViewById<Button>(R.id.button_en)
            val buttonRu = inflatedView.findViewById<Button>(R.id.button_ru)
            val buttonOk = inflatedView.findViewById<Button>(R.id.button_ok)



            // Each language button turns itself blue with white text and the other white with
            // black text, then records its code in selectedLang for the OK handler.
            buttonEn.setOnClickListener {

                buttonEn.setBackgroundResource(R.drawable.lang_draw_blue)
                buttonRu.setBackgroundResource(R.drawable.lang_draw_white)

                buttonEn.setTextColor(resources.getColor(R.color.colorWhite))
                buttonRu.setTextColor(resources.getColor(R.color.colorBlack))

                selectedLang = "en"
            }

            buttonRu.setOnClickListener {
                buttonEn.setBackgroundResource(R.drawable.lang_draw_white)
                buttonRu.setBackgroundResource(R.drawable.lang_draw_blue)

                buttonEn.setTextColor(resources.getColor(R.color.colorBlack))
                buttonRu.setTextColor(resources.getColor(R.color.colorWhite))
                selectedLang = "ru"
            }


            linear.addView(inflatedView)
            builder.setView(linear)
            // show() returns the dialog, and the OK listener is attached after it because it needs
            // that reference to dismiss.
            val dialog = builder.show()

            buttonOk.setOnClickListener {
                dialog?.dismiss()
                // The locale is applied, saved, and LoginActivity relaunched so its layout
                // inflates with the new resources; firstRun is already false, so the new instance
                // skips the dialog.
                Lingver.getInstance().setLocale(this, selectedLang)
                PrefUtils.locale = selectedLang
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }

        }

    }

    /**
     * Each missing permission gets its own request and code, so up to three requests can be issued
     * in one pass.
     */
    private fun checkAndRequestPermissions() {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_STORAGE_PERMISSION_CODE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_STORAGE_PERMISSION_CODE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_AUDIO_PERMISSION_CODE)
            }
    }

    /**
     * Public with a View parameter, the form a layout click attribute calls.
     */
    fun login(view: View) {

        val dialog = ProgressDialog(this)
        dialog.setTitle("Register")
        dialog.show()

        val userEmail = username.text.toString()
        val userPassword = password.text.toString()

        // Email is checked before password, so only the first blank field gets an error; sign-in
        // runs only when both are filled.
        if (userEmail.isEmpty())
            username.error = "can't be blank"
        else if (userPassword.isEmpty())
            password.error = "can't be blank"
        else
            mAuth.signInWithEmailAndPassword(userEmail, userPassword).addOnCompleteListener(this) { task ->
                dialog.dismiss()
                // The dialog is dismissed on completion; the failure listener dismisses it again,
                // which has no effect on a dismissed dialog.
                if (task.isSuccessful) {
                    Log.d(TAG, "signInWithEmail:success")
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    Log.w(TAG, "signInWithEmail:failure " + task.exception)
                    Toast.makeText(this,
                            "Authentication failed. " + task.exception,
                            Toast.LENGTH_SHORT).show()

                }
            }.addOnFailureListener { dialog.dismiss() }
    }

    /**
     * Opens the Google account picker; the result returns to onActivityResult under GOOGLE_AUTH.
     */
    fun googleAuth(view: View) {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_AUTH)
    }

    /**
     * A null account ends here without action; otherwise the ID token alone (access token null)
     * builds the credential, success opens MainActivity and seeds the database without finishing
     * this activity, and failure shows a Snackbar on main_layout.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        if (acct == null) return
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id)

        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "signInWithCredential:success")
                        val user = mAuth.currentUser
                        startActivity(Intent(this, MainActivity::class.java))
                        putToDataBase(user?.displayName, user?.email)
                    } else {
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        Snackbar.make(findViewById(R.id.main_layout), "Authentication Failed.", Snackbar.LENGTH_SHORT).show()
                    }

                }
    }


    /**
     * On success with a non-null user the database is seeded before MainActivity opens and this
     * activity finishes; a failure is only logged.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:" + token)
        mAuth = FirebaseAuth.getInstance()

        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "signInWithCredential:success")
                        val user = mAuth.currentUser
                        if (user != null) {
                            putToDataBase(user.displayName, user.email)
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()

                        }

                    } else {
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                    }

                }
    }


    /**
     * Needs a signed-in user, as the !! on photoUrl throws otherwise; a null email becomes an
     * empty string, a null photo an empty imageUrl, while name is written as given.
     */
    private fun putToDataBase(name: String?, email: String?) {
        val user = FirebaseAuth.getInstance().currentUser
        // The legacy Firebase client needs its Android context before any Firebase reference below
        // is built.
        Firebase.setAndroidContext(this)
        val mail = email ?: ""
        val imageUrl = (user!!.photoUrl ?: "").toString()
        val uid = user.uid

        // Creates the user's info node only if it does not exist yet
        val stringRequestUsers = StringRequest(Request.Method.GET, "https://chat-db.example/users.json",
                Response.Listener { s ->
                    Log.i(TAG, "putodatabase 2")
                    val userRef = Firebase("https://chat-db.example/users")
                    // The REST endpoint answers with the literal text "null" for an empty tree,
                    // which means no user exists yet; otherwise the uid key decides, e.g. a body
                    // of {"abc":{...}} with uid "xyz" seeds "xyz".
                    if (s == "null") {
                        // Each field is its own setValue call, so the info node is written field
                        // by field.
                        userRef.child(uid).child("info").child("name").setValue(name)
                        userRef.child(uid).child("info").child("email").setValue(mail)
                        userRef.child(uid).child("info").child("imageUrl").setValue(imageUrl)
                        userRef.child(uid).child("info").child("level").setValue("Beginner")
                        userRef.child(uid).child("info").child("state").setValue("online")
                        userRef.child(uid).child("info").child("voximplant").setValue("")
                        userRef.child(uid).child("info").child("callState").setValue(0)
                    } else {
                        try {
                            val obj = JSONObject(s)

                            // An existing uid key leaves that user's stored info untouched, so a
                            // repeat sign-in does not reset level or state.
                            if (!obj.has(uid)) {
                                userRef.child(uid).child("info").child("name").setValue(name)
                                userRef.child(uid).child("info").child("email").setValue(mail)
                                userRef.child(uid).child("info").child("imageUrl").setValue(imageUrl)
                                userRef.child(uid).child("info").child("level").setValue("Beginner")
                                userRef.child(uid).child("info").child("state").setValue("online")
                                userRef.child(uid).child("info").child("voximplant").setValue("")

                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e(TAG, "JSONException: " + e)
                        }

                    }


                },
                Response.ErrorListener { volleyError ->
                    Log.e(TAG, "VolleyError: " + volleyError)

                })

        // Creates the user's system message node only if it does not exist yet
        val stringRequestMessages = StringRequest(Request.Method.GET, "https://chat-db.example/messages.json",
                Response.Listener { s ->
                    val messagesRef = Firebase("https://chat-db.example/messages")

                    // Seeds a system message under messages/uid/uid with empty type, text, url and
                    // time and "from" set to "out".
                    if (s == "null") {
                        messagesRef.child(uid).child(uid).child("systemmsg").child("type").setValue("")
                        messagesRef.child(uid).child(uid).child("systemmsg").child("text").setValue("")
                        messagesRef.child(uid).child(uid).child("systemmsg").child("url").setValue("")
                        messagesRef.child(uid).child(uid).child("systemmsg").child("time").setValue("")
                        messagesRef.child(uid).child(uid).child("systemmsg").child("from").setValue("out")
                    } else {
                        try {
                            val obj = JSONObject(s)
                            // Same existence check as for users: a present uid key means the node
                            // is left as is.
                            if (!obj.has(uid)) {
                                messagesRef.child(uid).child(uid).child("systemmsg").child("type").setValue("")
                                messagesRef.child(uid).child(uid).child("systemmsg").child("text").setValue("")
                                messagesRef.child(uid).child(uid).child("systemmsg").child("url").setValue("")
                                messagesRef.child(uid).child(uid).child("systemmsg").child("time").setValue("")
                                messagesRef.child(uid).child(uid).child("systemmsg").child("from").setValue("out")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e(TAG, "JSONException: " + e)

                        }

                    }


                },
                Response.ErrorListener { volleyError ->
                    Log.e(TAG, "VolleyError: " + volleyError)

                })
        // Both GETs run on a new queue and may complete in either order; they write to separate
        // trees, so their order does not matter.
        val queue = Volley.newRequestQueue(this)
        queue.add(stringRequestUsers)
        queue.add(stringRequestMessages)


    }

    /**
     * Back closes this screen with finish() instead of the default handling.
     */
    override fun onBackPressed() {
        finish()
    }

    companion object {
        private const val TAG = "kg.chips.luckychat"
    }

}
