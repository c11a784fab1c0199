// Stand-in for the Facebook SDK: the login button. A click starts the Facebook login screen for a
// result (REQUEST_CODE) from the hosting Activity; the CallbackManager it was registered with
// reads that screen's result from the EXTRA_* extras below, registers the account with the
// FirebaseAuth stand-in under its token, and calls the FacebookCallback.
package com.facebook.login.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Button
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth

class LoginButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs) {

    private val permissions = ArrayList<String>()

    init {
        if (text.isNullOrEmpty()) text = "Log in with Facebook"
    }

    fun setReadPermissions(vararg permissions: String) {
        this.permissions.clear()
        this.permissions.addAll(permissions)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        val manager = callbackManager as? CallbackManagerImpl
            ?: throw FacebookException("The CallbackManager must come from CallbackManager.Factory.create()")
        manager.register(REQUEST_CODE) { resultCode, data -> deliver(resultCode, data, callback) }
    }

    /**
     * A click always starts the login screen here; the SDK's button, when an access token is
     * already current, offers to log out instead.
     */
    override fun performClick(): Boolean {
        super.performClick()
        val activity = findActivity() ?: throw FacebookException("LoginButton is not inside an Activity")
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
        return true
    }

    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    companion object {
        /** Request code of the login screen's result. */
        const val REQUEST_CODE = 64206

        /** Action of the Intent that opens the login screen. */
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"

        /** Extra of the login Intent: the requested read permissions (String ArrayList). */
        const val EXTRA_PERMISSIONS = "permissions"

        // Extras of the login screen's result Intent (all Strings). With RESULT_OK and a token the
        // login succeeded; an error extra reports an error; anything else is a cancel.
        const val EXTRA_TOKEN = "token"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_NAME = "name"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_PHOTO_URL = "photoUrl"
        const val EXTRA_ERROR = "error"

        private fun deliver(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
            val error = data?.getStringExtra(EXTRA_ERROR)
            val token = data?.getStringExtra(EXTRA_TOKEN)
            when {
                error != null -> callback.onError(FacebookException(error))
                resultCode == Activity.RESULT_OK && data != null && token != null -> {
                    val userId = data.getStringExtra(EXTRA_USER_ID) ?: token
                    FirebaseAuth.getInstance().registerProviderAccount(
                            FacebookAuthProvider.PROVIDER_ID,
                            token,
                            userId,
                            data.getStringExtra(EXTRA_NAME),
                            data.getStringExtra(EXTRA_EMAIL),
                            data.getStringExtra(EXTRA_PHOTO_URL)?.let { Uri.parse(it) })
                    callback.onSuccess(LoginResult(AccessToken(token, userId)))
                }
                else -> callback.onCancel()
            }
        }
    }
}
