// Stand-in for the Facebook SDK: an error reported by the Facebook login.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
