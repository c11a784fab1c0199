// Stand-in for the Facebook SDK: routes an activity result to the handler registered for its
// request code (LoginButton registers LoginButton.REQUEST_CODE).
package com.facebook

import android.content.Intent

interface CallbackManager {
    /** Returns true when a handler took the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    private val handlers = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()

    fun register(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        handlers[requestCode] = handler
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = handlers[requestCode] ?: return false
        handler(resultCode, data)
        return true
    }
}
