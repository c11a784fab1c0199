/*
 * Holds a serializable user record, with the id supplied apart from the JSON fields.
 */
package kg.chips.luckychat.models

import java.io.Serializable

import org.json.JSONObject

data class User(
    val id: String?,
    val email: String? = null,
    val name: String? = null,
    val level: String? = null,
    val state: String = "offline",
    val imageUrl: String? = null
) : Serializable {

    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString, and starts
     * at 0 in every new instance.
     */
    var unreadMessageCount = 0

    companion object {
        /**
         * getString throws JSONException if any of the five keys is missing, so all are required
         * here even though the constructor allows nulls.
         */
        fun fromJsonObject(id: String, obj: JSONObject): User {
            val email = obj.getString("email")
            val name = obj.getString("name")
            val level = obj.getString("level")
            val state = obj.getString("state")
            val imageUrl = obj.getString("imageUrl")
            return User(id, email, name, level, state, imageUrl)
        }
    }
}
