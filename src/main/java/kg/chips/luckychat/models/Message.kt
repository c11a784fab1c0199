package kg.chips.luckychat.models

/**
 * A chat message as stored locally and on the database. The defaults give the no-argument
 * constructor that the database client needs to read it back.
 */
data class Message(
    var type: String? = null,
    var text: String? = null,
    var time: String? = null,
    var url: String? = null,
    var from: String? = null
)
