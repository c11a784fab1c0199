/*
 * SQLite store for one client's local chat data: messages, message files, open chats with unread
 * counts, friends, and a history of contacted users. Query methods read rows into User or Message
 * objects by column position or column name, close the cursor and return a list. Insert methods
 * build ContentValues keyed by column name. insertChat and insertHistory look for an existing row
 * first, because the tables have no keys or unique constraints. Message direction is encoded in
 * the msg_from and msg_to columns with the literals 'out' and 'in'; addMessageIn writes it and
 * getChatMessagesList decodes it, so the two must agree.
 */
package kg.chips.luckychat.helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kg.chips.luckychat.Constants.Companion.LOG_TAG
import kg.chips.luckychat.models.Message
import kg.chips.luckychat.models.User

class DBHelper(val context: Context) :
    SQLiteOpenHelper(context, "lucky_chat.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
        // No table has a primary key or unique constraint, so duplicate rows are possible. Code
        // that reads by position relies on the column order declared here.
        db!!.execSQL("CREATE TABLE IF NOT EXISTS messages (msg_id TEXT, msg_type TEXT, msg_text TEXT, msg_link TEXT, msg_time TEXT, msg_from TEXT, msg_to TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS messages_files (msg_from TEXT, msg_to TEXT, msg_id TEXT, msg_storage TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS chats (user_id TEXT, user_name TEXT, user_image_link TEXT, unrd_msg INTEGER);")
        db.execSQL("CREATE TABLE IF NOT EXISTS friends (user_id TEXT, user_name TEXT, user_image_link TEXT);")
        db.execSQL("CREATE TABLE IF NOT EXISTS history (user_id TEXT, user_name TEXT, user_image_link TEXT, last TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Every upgrade drops all five tables and recreates them empty, so all local data is lost
        // when the version passed to the constructor rises.
        db!!.execSQL("DROP TABLE IF EXISTS messages;")
        db.execSQL("DROP TABLE IF EXISTS messages_files;")
        db.execSQL("DROP TABLE IF EXISTS chats;")
        db.execSQL("DROP TABLE IF EXISTS friends;")
        db.execSQL("DROP TABLE IF EXISTS history;")
        onCreate(db)
    }

    fun getChatList(): MutableList<User>{
        var l = mutableListOf<User>()
        // Chats with the most unread messages come first. Positions 0 to 3 match the column order
        // user_id, user_name, user_image_link, unrd_msg.
        val c = this.writableDatabase.rawQuery("SELECT * FROM chats ORDER BY unrd_msg DESC;",null)

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2))).also {
                // also runs after add, so last() is the User just built from this row.
                l.last().unreadMessageCount = c.getInt(3)
            }
        }

        c.close()
        return l
    }

    fun getFriendsList(): ArrayList<User>{
        val l = ArrayList<User>()
        val c = this.writableDatabase.rawQuery("SELECT * FROM friends;", null)

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2)))
        }

        c.close()
        return l
    }

    fun getHistoryList(): ArrayList<User>{
        val l = ArrayList<User>()
        // The fourth column, last, is not read, so returned users carry no visit date.
        val c = this.writableDatabase.rawQuery("SELECT * FROM history;", null)

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2)))
        }

        c.close()
        return l
    }

    fun getChatListWhereNameLike(like:String): ArrayList<User>{
        val l = ArrayList<User>()
        // The term is wrapped in % for a substring match, so an empty term matches every non-null
        // name. Any % or _ typed by the user also acts as a wildcard.
        val c = this.writableDatabase.rawQuery("SELECT * FROM chats WHERE user_name LIKE ? ORDER BY unrd_msg DESC;", arrayOf("%"+like+"%"))

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2))).also {
                l.last().unreadMessageCount = c.getInt(3)
            }
        }

        c.close()
        return l
    }

    fun getFriendsListWhereNameLike(like:String): ArrayList<User>{
        val l = ArrayList<User>()
        val c = this.writableDatabase.rawQuery("SELECT * FROM friends WHERE user_name LIKE ?;", arrayOf("%"+like+"%"))

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2)))
        }

        c.close()
        return l
    }

    fun getHistoryUsersWhereNameLike(like:String): ArrayList<User>{
        val l = ArrayList<User>()
        val c = this.writableDatabase.rawQuery("SELECT * FROM history WHERE user_name LIKE ?;", arrayOf("%"+like+"%"))

        while (c.moveToNext()) {
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2)))
        }

        c.close()
        return l
    }

    fun getFriend(id: String?): User?{
        var user: User? = null
        // A null id becomes the string "null" through toString and is matched literally. Only the
        // first matching row is returned, or null when none matches.
        val c = this.writableDatabase.rawQuery("SELECT * FROM friends WHERE user_id = ?;", arrayOf(id.toString()))

        if (c.moveToNext()) {
            user = User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2))
        }

        c.close()
        return user
    }

    fun getUserChatList(u: User): ArrayList<User>{
        val l = ArrayList<User>()

        // Returns this user's chat rows whose unread count is non-zero. The list is empty when the
        // count is 0 or the chat is absent.
        val c = this.writableDatabase.rawQuery("SELECT * FROM chats WHERE user_id = ? AND NOT unrd_msg = 0;", arrayOf(u.id.toString()))
        while (c.moveToNext()){
            l.add(User(c.getString(0), name = c.getString(1), imageUrl = c.getString(2)).also {
                it.unreadMessageCount = c.getInt(3)
            })
        }
        c.close()

        return l
    }

    fun getChatMessagesList(user: User, callBack: (Message) -> Unit): ArrayList<Message> {
        val mL = ArrayList<Message>()

        // Outgoing rows are stored as msg_from 'out' and msg_to peer id, incoming rows as msg_from
        // peer id and msg_to 'in'. This query picks both kinds for one peer.
        var c = this.writableDatabase.rawQuery(
            "SELECT * FROM messages WHERE ( msg_from = 'out' AND msg_to = ?)" +
                    " OR ( msg_from = ? AND msg_to = 'in' );", arrayOf(user.id.toString(), user.id.toString()))
        Log.i(LOG_TAG, "MessagesCount -> ${c.count}")

        while (c.moveToNext()) {
            try {
                val msgId = c.getString(c.getColumnIndex("msg_id"))
                val msgFrom = c.getString(c.getColumnIndex("msg_from"))
                val msgTo = c.getString(c.getColumnIndex("msg_to"))
                val msgType = c.getString(c.getColumnIndex("msg_type"))
                val msgText = c.getString(c.getColumnIndex("msg_text"))
                val msgLink = c.getString(c.getColumnIndex("msg_link"))
                val msgTime = c.getString(c.getColumnIndex("msg_time"))

                // Outgoing row for peer "42": msgFrom "out" differs from "42" and msgTo equals
                // "42", so "out". Incoming row: msgFrom equals "42", so "in".
                var from = if (msgFrom != user.id && msgTo == user.id) "out" else "in"

                val message = Message(msgType, msgText, msgTime, msgLink, from)
                mL.add(message)
                // Each message goes to the callback as it is read, as well as into the returned
                // list.
                callBack(message)
            } catch (e: Exception){
                // A row that fails to read is logged and skipped, and the loop continues.
                Log.e(LOG_TAG, "fillException: $e")
            }
        }
        c.close()

        return mL
    }

    /**
     * No existence check is made here, so calling this twice stores the same friend twice.
     */
    fun insertFriend(user: User){
        val vl = ContentValues()
        vl.put("user_id", user.id)
        vl.put("user_name", user.name)
        vl.put("user_image_link", user.imageUrl)
        this.writableDatabase.insert("friends", null, vl)
    }

    /**
     * The caller must key the values by the messages column names.
     */
    fun insertMessage(vl: ContentValues){
        this.writableDatabase.insert("messages", null, vl)
    }

    fun insertHistory(user: User){
        val cursor = this.writableDatabase.rawQuery("SELECT * FROM history WHERE user_id = ?;", arrayOf(user.id.toString()))
        // A row is inserted only if none exists for this id, so the first visit date is kept.
        if (cursor.count == 0){
            Log.i(LOG_TAG, "addToHistory")
            val vl = ContentValues()
            vl.put("user_id", user.id)
            vl.put("user_name", user.name)
            vl.put("user_image_link", user.imageUrl)
            val d = Date()
            // The date is formatted as year.month.day, separated by dots, using the device's
            // default locale.
            val sdf = SimpleDateFormat("yyyy.MM.dd")
            vl.put("last", sdf.format(d))
            this.writableDatabase.insert("history", null, vl)
        }
        cursor.close()
    }

    fun insertChat(user: User){
        val cursor = this.writableDatabase.rawQuery("SELECT * FROM chats WHERE user_id = ?;", arrayOf(user.id.toString()))
        if (cursor.count == 0) {
            val vl = ContentValues()
            vl.put("user_id", user.id)
            vl.put("user_name", user.name)
            vl.put("user_image_link", user.imageUrl)
            vl.put("unrd_msg", 0)
            this.writableDatabase.insert("chats", null, vl)

            // History is written only when the chat is new.
            insertHistory(user)
        }
        cursor.close()
    }

    fun insertMessagesFiles(vl: ContentValues) {
        this.writableDatabase.insert("messages_files", null, vl)
    }

    /**
     * The count is replaced, not incremented. The integer is placed into the SQL text, while the
     * id is bound as a parameter.
     */
    fun updateUnreadMessages(userId: String, unrdMsg: Int) {
        this.writableDatabase.execSQL(
            "UPDATE chats SET unrd_msg = ${unrdMsg} " +
                    "WHERE user_id = ?;", arrayOf<Any?>(userId))
    }

    fun addMessageIn(id: String, chatWith: String?, message: Message) {
        val vl = ContentValues()
        vl.put("msg_id", id)
        vl.put("msg_type", message.type)
        vl.put("msg_text", message.text)
        vl.put("msg_link", message.url)
        vl.put("msg_time", message.time)
        vl.put("msg_from", chatWith)
        // The literal 'in' in msg_to marks the row as incoming for getChatMessagesList. A null
        // chatWith stores NULL in msg_from, which that query's equality test cannot match. The id
        // argument is stored only in msg_id.
        vl.put("msg_to", "in")
        this.writableDatabase.insert("messages", null, vl)
    }

    fun removeChat(user: User) {
        // Removes every chat row with this id, including duplicates. Messages and history rows are
        // left in place.
        this.readableDatabase.execSQL("DELETE FROM `chats` WHERE `user_id` = ?", arrayOf<Any?>(user.id))
    }

    fun removeFriend(user: User) {
        this.readableDatabase.execSQL("DELETE FROM `friends` WHERE `user_id` = ?", arrayOf<Any?>(user.id))
    }

    fun removeHistory(user: User) {
        this.readableDatabase.execSQL("DELETE FROM `history` WHERE `user_id` = ?", arrayOf<Any?>(user.id))
    }

    /**
     * Removes incoming rows, where msg_from is the id, then outgoing rows, where msg_to is the id.
     * Rows in messages_files are untouched.
     */
    fun removeMessagesWithChat(id: String) {
        this.writableDatabase.execSQL(
            "DELETE FROM messages WHERE msg_from = ?;", arrayOf<Any?>(id)
        )
        this.writableDatabase.execSQL(
            "DELETE FROM messages WHERE msg_to = ?;", arrayOf<Any?>(id)
        )
    }
}
