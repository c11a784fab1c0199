// Stand-in for the Facebook SDK: the result of a successful Facebook login.
package com.facebook.login

import com.facebook.AccessToken

data class LoginResult(val accessToken: AccessToken)
