// Stand-in for the Facebook SDK: the access token of a logged-in Facebook user.
package com.facebook

import java.io.Serializable

class AccessToken(val token: String, val userId: String) : Serializable {

    // Like the SDK, leaves the token itself out of logs.
    override fun toString(): String = "{AccessToken userId:$userId token:ACCESS_TOKEN_REMOVED}"

    companion object {
        private const val serialVersionUID = 1L
    }
}
