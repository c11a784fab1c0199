// Stand-in for the Facebook SDK: receives the outcome of a Facebook login.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}
