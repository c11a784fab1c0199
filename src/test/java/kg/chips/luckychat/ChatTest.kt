/*
 * Drives ChatActivity against DatabaseServer and the local DBHelper store. Each test signs in,
 * puts a peer's info at users/peer1/info and gives every played media file a 65-second duration.
 * Messages we send land under messages/peer1/<me> (inbox). The peer's messages to us wait under
 * messages/<me>/peer1 (pending) until the chat takes and deletes them. Uploaded files sit under
 * the storage.dir property's uploads directory, and local copies sit under external storage. Row
 * helpers read the chat's LinearLayout, where an outgoing row is one with END gravity.
 */
package kg.chips.luckychat

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import kg.chips.luckychat.helpers.DBHelper
import kg.chips.luckychat.models.Message
import kg.chips.luckychat.models.User
import kg.chips.luckychat.ui.screens.ChatActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import standin.DatabaseServer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppTest() {
    private lateinit var me: String
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DBHelper(app)
    private val ext get() = Environment.getExternalStorageDirectory()

    @Before
    fun peer() {
        me = signIn().uid
        DatabaseServer.put("users/peer1/info", """{"name":"Bob","email":"bob@example.com","level":"Beginner","state":"online","imageUrl":""}""")
        // A 65,000 ms duration shows as "1:05" in voice rows, which the recording tests check.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
    }

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and destroy
     * itself.
     */
    private fun chat(user: User = User("peer1", name = "Bob")) =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("user", user)).setup()
    private fun open(user: User = User("peer1", name = "Bob")): ChatActivity = chat(user).get()

    /**
     * The tests take a systemmsg entry appearing under the pending path as the sign that the chat
     * is listening for new messages.
     */
    private fun openReady() = open().also { waitUntil { pending().contains("systemmsg") } }
    private fun ChatActivity.rows() = findViewById<LinearLayout>(R.id.linLay).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /**
     * Rows with END gravity count as outgoing; any other gravity counts as incoming.
     */
    private fun View.out() = (layoutParams as LinearLayout.LayoutParams).gravity == Gravity.END
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the width of the bitmap the row displays. For example, a picture made by png(4, 2)
     * reads as 4.
     */
    private fun View.picWidth() = (findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width
    private fun inbox() = DatabaseServer.get("messages/peer1/$me")
    private fun pending() = DatabaseServer.get("messages/$me/peer1")
    /**
     * The callback is ignored. Each stored message becomes a pair of its text and its sender, "in"
     * or "out".
     */
    private fun stored() = db.getChatMessagesList(User("peer1")) {}.map { it.text to it.from }
    /**
     * Writes an outgoing row straight into the local messages table without touching the server.
     */
    private fun storeOut(text: String) = db.insertMessage(ContentValues().apply {
        put("msg_type", "text"); put("msg_text", text); put("msg_from", "out"); put("msg_to", "peer1")
    })
    /**
     * The text and url are spliced into the JSON raw, so they must not contain quotes.
     */
    private fun msg(type: String, text: String, url: String = "") =
        """{"type":"$type","text":"$text","time":"t","url":"$url","from":"out"}"""
    /**
     * Creates the parent directories so a test can write an uploaded file at once.
     */
    private fun upload(name: String) = File(System.getProperty("storage.dir"), "uploads/$name").apply { parentFile!!.mkdirs() }
    /**
     * Local copies live under DevSpeech/Messages/DevSpeech plus Images or Audio on external
     * storage.
     */
    private fun local(dir: String, name: String) = File(ext, "DevSpeech/Messages/DevSpeech$dir/$name")

    /**
     * Only ACTION_UP is dispatched. On release, the send view either sends the typed text or ends
     * a recording.
     */
    private fun release(a: ChatActivity) = a.findViewById<View>(R.id.sendView)
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    private fun send(a: ChatActivity, text: String) {
        a.findViewById<EditText>(R.id.editTextMsg).setText(text)
        // Sending goes through the release event, not a click.
        release(a)
    }

    /** The state the text watcher gives an empty field: the gallery button shows and the send view records. */
    private fun assertEmptyField(a: ChatActivity) {
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.imagePhotos).visibility)
        assertEquals(a.getDrawable(R.drawable.ic_record_white)!!.constantState, a.findViewById<ImageView>(R.id.sendView).drawable.constantState)
    }

    private fun menu(a: ChatActivity, item: Int = 0): PopupMenu {
        a.findViewById<View>(R.id.im_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 0 only opens the menu. Any other id is also clicked through the popup's listener.
        if (item != 0) shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        return popup
    }

    @Test
    fun openingShowsStoredMessagesCreatesTheChatAndFollowsThePeer() {
        // One incoming and one outgoing message are stored before opening, so the rows show both
        // directions in stored order.
        db.addMessageIn("msg0", "peer1", Message("text", "hi", "t", "", "in"))
        storeOut("yo")
        // The peer's picture is served by the Pictures provider, so the chat bar image should
        // decode 5 pixels high.
        val a = open(User("peer1", name = "Bob", imageUrl = picked(png(3, 5)).data.toString()))
        assertEquals(listOf("hi" to false, "yo" to true), a.rows().map { it.text(R.id.textView) to it.out() })
        assertEquals("Bob", a.findViewById<TextView>(R.id.chatBarName).text.toString())
        val status = a.findViewById<TextView>(R.id.chatBarStatus)
        // The peer's state comes from users/peer1/info, read after opening.
        waitUntil { status.text.toString() == "online" && pending().contains("systemmsg") }
        val photo = a.findViewById<ImageView>(R.id.chatBarImage)
        // Picasso delivers in batches after 200 ms of the clock, which only moves when told to.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); (photo.drawable as? BitmapDrawable)?.bitmap?.height == 5 }
        // Changing only the state field must reach the open chat through its listener on the
        // peer's info.
        DatabaseServer.put("users/peer1/info/state", "\"offline\"")
        waitUntil { status.text.toString() == "offline" }
    }

    @Test
    fun sendingTextUsesTheFirstFreeNumberAndAnEmptyFieldSendsNothing() {
        // Because msg0 is already taken in the peer's inbox, the new message must go in as msg1.
        DatabaseServer.put("messages/peer1/$me/msg0", msg("text", "old"))
        val a = open()
        // An empty field sends nothing and leaves no chat entry behind.
        send(a, "")
        assertTrue(db.getChatList().isEmpty())
        assertEmptyField(a)
        send(a, "hello")
        // After sending, the field clears and returns to the gallery-and-record state.
        assertEquals("", a.findViewById<EditText>(R.id.editTextMsg).text.toString())
        assertEmptyField(a)
        waitUntil { inbox().contains("msg1") && a.rows().isNotEmpty() }
        // The sent message keeps the JSON shape that msg() builds, with an empty url for text.
        val sent = JSONObject(inbox()).getJSONObject("msg1")
        assertEquals(listOf("text", "hello", "", "out"), listOf("type", "text", "url", "from").map(sent::getString))
        assertTrue(sent.getString("time").isNotEmpty())
        assertEquals(listOf("hello" to true), a.rows().map { it.text(R.id.textView) to it.out() })
        assertEquals(listOf("hello" to "out"), stored())
        // Sending registers the peer in both the chat list and the history list.
        assertEquals(listOf("peer1"), db.getChatList().map { it.id })
        assertEquals(listOf("peer1"), db.getHistoryList().map { it.id })
    }

    @Test
    fun aMessageArrivingWhileOpenIsStoredShownAndRemovedButNotOnceTheChatIsClosed() {
        val chat = chat()
        val a = chat.get()
        waitUntil { pending().contains("systemmsg") }
        DatabaseServer.put("messages/$me/peer1/msg0", msg("text", "hey"))
        // A message put while the chat is open must be shown, stored as incoming and deleted from
        // the pending path.
        waitUntil { a.rows().size == 1 && !pending().contains("msg0") }
        assertEquals("hey" to false, a.rows()[0].let { it.text(R.id.textView) to it.out() })
        assertEquals(listOf("hey" to "in"), stored())
        // Once the chat is destroyed, its listener must be gone: msg1 stays pending, and nothing
        // new is stored or shown.
        chat.pause().stop().destroy()
        DatabaseServer.put("messages/$me/peer1/msg1", msg("text", "later"))
        // Long enough for several of the database client's 100 ms polls.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(pending().contains("msg1"))
        assertEquals(listOf("hey" to "in"), stored())
        assertEquals(1, a.rows().size)
    }

    @Test
    fun pendingMessagesAreFetchedAtOpeningWhenTheChatHasUnread() {
        // The picture sits in uploads ahead of time, so the chat can download it during the fetch.
        upload("p.png").writeBytes(png(4, 2))
        db.insertChat(User("peer1", name = "Bob"))
        // Two unread messages are what make opening fetch the pending messages straight away.
        db.updateUnreadMessages("peer1", 2)
        DatabaseServer.put("messages/$me/peer1", """{"msg0":${msg("text", "a")},"msg1":${msg("image", "p.png", "uploads/p.png")}}""")
        val a = open()
        // The pending path reads "null" once every message under it has been deleted.
        waitUntil { pending() == "null" }
        // The unread count must drop to 0, and the picture row appears only after its download
        // finishes.
        waitUntil { db.getChatList()[0].unreadMessageCount == 0 && a.rows().any { it.findViewById<View>(R.id.imageView) != null } }
        assertTrue(a.rows().none { it.out() })
        // The chat's listener may take them as well (a race left as is): then both are stored twice.
        val rows = stored()
        assertEquals(setOf("a" to "in", "p.png" to "in"), rows.toSet())
        assertEquals(rows.count { it.first == "a" }, rows.count { it.first == "p.png" })
    }

    @Test
    fun aPickedPictureIsUploadedKeptAndSent() {
        val bytes = png(4, 2)
        val a = open()
        a.findViewById<View>(R.id.imagePhotos).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult
        // 234 is the request code the chat uses for its picture picker.
        assertEquals(234, picker.requestCode)
        // The picked picture comes back through the Pictures provider as the picker's result.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, picked(bytes))
        waitUntil { inbox() != "null" && a.rows().isNotEmpty() }
        val sent = JSONObject(inbox()).getJSONObject("msg0")
        val name = sent.getString("text")
        // The uploaded name is digits followed by .png, so it can't be fixed in advance.
        assertTrue(name, name.matches(Regex("\\d+\\.png")))
        assertEquals(listOf("image", "uploads/$name"), listOf(sent.getString("type"), sent.getString("url")))
        // The upload keeps the picked bytes unchanged, while the local copy is checked only by its
        // decoded width.
        assertArrayEquals(bytes, upload(name).readBytes())
        assertTrue(local("Images", name).isFile)
        assertEquals(BitmapFactory.decodeFile(local("Images", name).path).width, a.rows()[0].picWidth())
    }

    @Test
    fun aLongPressRecordsAndTheReleaseSendsTheVoiceMessage() {
        val a = open()
        a.findViewById<View>(R.id.sendView).performLongClick()
        // The long press creates exactly one file in the audio directory. The test fills it before
        // release so the upload has content.
        val file = local("Audio", "").listFiles()!!.single()
        file.writeText("voice")
        release(a)
        waitUntil { inbox() != "null" && a.rows().isNotEmpty() }
        val sent = JSONObject(inbox()).getJSONObject("msg0")
        assertEquals(listOf("record", file.name, "uploads/${file.name}"), listOf("type", "text", "url").map(sent::getString))
        assertEquals("voice", upload(file.name).readText())
        // The duration comes from the media info provider set in peer().
        assertEquals("1:05", a.rows()[0].text(R.id.textDuration))
    }

    @Test
    @Config(shadows = [ShortPressRecorder::class])
    fun aPressTooShortToRecordReleasesTheRecorderAndTheNextPressRecordsAfresh() {
        // made lives in the companion object and is shared across tests, so it is emptied first.
        ShortPressRecorder.made.clear()
        val a = open()
        a.findViewById<View>(R.id.sendView).performLongClick()
        release(a)
        a.findViewById<View>(R.id.sendView).performLongClick()
        // The first recorder, whose stop threw, must end up released. The second press must get a
        // new recorder that is recording.
        assertEquals(listOf(ShadowMediaRecorder.STATE_RELEASED, ShadowMediaRecorder.STATE_RECORDING), ShortPressRecorder.made.map { it.state })
    }

    /** A device's recorder when the press was too short to record anything: stop() throws. */
    @Implements(MediaRecorder::class)
    class ShortPressRecorder : ShadowMediaRecorder() {
        /**
         * Records every recorder the chat creates, in creation order.
         */
        init { made.add(this) }

        @Implementation
        override fun stop() = throw RuntimeException("stop failed")

        companion object { val made = ArrayList<ShortPressRecorder>() }
    }

    @Test
    fun incomingPicturesAndVoiceAreDownloadedRecordedAndDeletedFromStorage() {
        upload("r.3gp").writeText("voice")
        upload("p.png").writeBytes(png(4, 2))
        val a = openReady()
        DatabaseServer.put("messages/$me/peer1/msg0", msg("record", "r.3gp", "uploads/r.3gp"))
        DatabaseServer.put("messages/$me/peer1/msg1", msg("image", "p.png", "uploads/p.png"))
        // Waits until both files have left uploads and no msg entries remain pending; only
        // systemmsg may stay.
        waitUntil { a.rows().size == 2 && !upload("r.3gp").exists() && !upload("p.png").exists() && !pending().contains("\"msg") }
        assertEquals("voice", local("Audio", "r.3gp").readText())
        assertEquals("1:05", a.rows()[0].text(R.id.textDuration))
        assertEquals(4, a.rows()[1].picWidth())
        // Reads the stored file paths straight from the messages_files table, in row order.
        val files = db.readableDatabase.rawQuery("SELECT msg_storage FROM messages_files", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        // Files are recorded in arrival order under their local paths.
        assertEquals(listOf(local("Audio", "r.3gp").path, local("Images", "p.png").path), files)
        assertEquals(listOf("r.3gp" to "in", "p.png" to "in"), stored())
    }

    @Test
    fun complainShowsTheFreeTextForTheFourthReasonAndSendsIt() {
        val a = open()
        menu(a, R.id.menu_complain)
        val dialog = ShadowDialog.getLatestDialog()
        val spinner = dialog.findViewById<Spinner>(R.id.rspinner)
        // The free-text field lives in the complaint dialog and starts out hidden.
        val other = dialog.findViewById<EditText>(R.id.editTextOther)
        // Index 3 is the fourth reason, the only one that shows the free-text field. Passing false
        // skips the animation.
        spinner.setSelection(3, false)
        waitUntil { other.visibility == View.VISIBLE }
        // Picking any other reason hides the field again.
        spinner.setSelection(1, false)
        waitUntil { other.visibility == View.GONE }
        spinner.setSelection(3, false)
        other.setText("rude")
        // Submitting is expected to send the complaint, close the dialog and show a toast.
        dialog.findViewById<Button>(R.id.button4).performClick()
        waitUntil { DatabaseServer.get("complains/$me/peer1").contains("rude") }
        val sent = JSONObject(DatabaseServer.get("complains/$me/peer1"))
        // The complaint stores the reason label, its index and the typed text.
        assertEquals(listOf("Other", 3, "rude"), listOf(sent["reason"], sent["reasonId"], sent["other"]))
        assertFalse(dialog.isShowing)
        assertEquals("Ваша заявка была отправлена!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearChatEmptiesItAndAddToFriendsHidesTheItem() {
        db.addMessageIn("msg0", "peer1", Message("text", "hi", "t", "", "in"))
        storeOut("yo")
        val a = open()
        assertEquals(2, a.rows().size)
        // Clearing leaves the add-friend item visible, because the peer is not yet a friend.
        assertTrue(menu(a, R.id.menu_clr_chat).menu.findItem(R.id.menu_add_friend).isVisible)
        assertTrue(a.rows().isEmpty())
        assertTrue(stored().isEmpty())
        menu(a, R.id.menu_add_friend)
        assertEquals("Bob", db.getFriend("peer1")?.name)
        // A snackbar confirms with the addfriend string.
        waitUntil { a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == a.getString(R.string.addfriend) }
        // Once the peer is a friend, the menu hides the add-friend item.
        assertFalse(menu(a).menu.findItem(R.id.menu_add_friend).isVisible)
    }
}
