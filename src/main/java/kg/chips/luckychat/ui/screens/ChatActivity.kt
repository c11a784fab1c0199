/*
 * Runs one one-to-one chat screen with the peer passed as the "user" intent extra, keeping a local
 * copy of the conversation through DBHelper and exchanging messages through a Firebase Realtime
 * Database tree whose path messages/{receiver}/{sender} acts as each receiver's inbox. onCreate
 * builds the references, wires the listeners, draws the stored history, and then asks the server
 * for pending messages. Incoming messages are saved locally and deleted from the server. Photos
 * and voice notes first travel through Firebase Storage under uploads/ and are then announced as
 * "image" or "record" messages whose text is the file name. Outgoing messages are written into the
 * peer's inbox under a "msgN" key chosen from what is already there.
 */
package kg.chips.luckychat.ui.screens

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.firebase.client.ChildEventListener
import com.firebase.client.DataSnapshot
import com.firebase.client.Firebase
import com.firebase.client.FirebaseError
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.DBHelper
import kg.chips.luckychat.helpers.FileUtils
import kg.chips.luckychat.models.Message
import kg.chips.luckychat.models.User

import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields are shared between view callbacks, Volley responses and Firebase listeners, so a
 * value such as filePath or audioFileName set in one flow is read later by another.
 */
class ChatActivity : AppCompatActivity() {
    /**
     * Created on demand by record() and released and set back to null by stopRecord(), so a
     * non-null value means a recording may be running.
     */
    private var mediaRecorder: MediaRecorder? = null
    private lateinit var storageReference : StorageReference
    /**
     * onChildAdded handles an incoming message only while this is 0, and sets it back to 0 after
     * each message.
     */
    private var counter = 0
    /**
     * Points at messages/{currentUid}/{peerId}, where the peer's messages to this user land;
     * eventListener is attached to it only after createOrOpenChat's request returns.
     */
    private lateinit var inboxReference : Firebase
    /**
     * Points at messages/{peerId}/{currentUid}, the peer's inbox for this user, which is the same
     * node the peer's own inboxReference watches.
     */
    private lateinit var peerInboxReference : Firebase
    /**
     * Points at the peer's users/{id}/info node; changes to its "state" child update the status
     * line under the name.
     */
    private lateinit var refAbout : Firebase
    lateinit var currentUser : FirebaseUser
    private lateinit var sendView : CircularImageView
    private lateinit var messageView : EditText
    private lateinit var imagePhotos : ImageView
    var chatWith : User? = null
    lateinit var builder : AlertDialog.Builder
    var dialog : AlertDialog? = null
    private lateinit var chatBarStatus : TextView
    private lateinit var chatList : ScrollView
    lateinit var messagesLayout : LinearLayout
    /**
     * Holds the last picked image or finished recording; uploadFile does nothing unless this is
     * non-null.
     */
    private var filePath: Uri? = null
    /**
     * The file the current recording writes into; stopRecord turns it into a Uri and uploads it.
     */
    private var recordFile : File? = null
    /**
     * Messages shown or received during this session; fillMessages clears it before drawing the
     * stored history.
     */
    var messages = ArrayList<Message>()
    /**
     * isTextEmpty decides whether a long press starts a recording, and isLongClicked tells the
     * touch-up handler to stop that recording instead of sending text.
     */
    private var textMessage = false
    private var isTextEmpty = true
    private var isLongClicked = false
    /**
     * Decoded in onActivityResult and written to local storage by uploadFile once the upload
     * succeeds.
     */
    var bitmap: Bitmap? = null
    lateinit var dbHelper: DBHelper
    /**
     * Set by record() to the timestamp name of the new recording, so that uploadFile stores the
     * voice note remotely under the same name it has locally.
     */
    private var audioFileName = ""
    private lateinit var aboutListener: ChildEventListener
    /**
     * Created on the first Volley request and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Switches the send button between its record mode (empty field) and its send mode (any text),
     * and hides the photo button while text is present.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Both checks test for an empty field; for example, deleting the last character brings
            // back the record icon and the photo button.
            if (s.toString() == "" ||s.toString().isEmpty()){
                isTextEmpty = true
                sendView.setImageResource(R.drawable.ic_record_white)
                imagePhotos.visibility = View.VISIBLE
                textMessage = false
            }else{
                isTextEmpty = false
                sendView.setImageResource(R.drawable.ic_forward_white)
                imagePhotos.visibility = View.GONE
                textMessage = true
            }
        }
    }

    /**
     * Shared by the more-menu icon, the photo button and the translate icon; im_translate is
     * registered in setBarInfo but has no branch here, so its clicks match nothing.
     */
    private val clickListener = View.OnClickListener { v: View ->
        when(v.id){
            R.id.im_more -> {
                val menu = PopupMenu(this, v)
                menu.inflate(R.menu.pmenu)
                // The add-friend item is hidden whenever the peer is already in the local friends
                // table, and this check runs again every time the menu opens.
                if (dbHelper.getFriend(chatWith!!.id) != null){
                    menu.menu.findItem(R.id.menu_add_friend).isVisible = false
                }
                menu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.menu_complain -> {
                            // Builds the complaint dialog from complain_layout inside a wrapper
                            // LinearLayout; the free-text field starts hidden and the spinner
                            // listener shows it only for position 3.
                            builder = AlertDialog.Builder(this)
                            val viewGroup = LinearLayout(this)
                            viewGroup.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            val view = this.layoutInflater.inflate(R.layout.complain_layout, viewGroup, false)
                            view.findViewById<EditText>(R.id.editTextOther).visibility = View.GONE
                            val otherET = view.findViewById<EditText>(R.id.editTextOther)
                            val spinner = view.findViewById<Spinner>(R.id.rspinner)
                            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(p0: AdapterView<*>?, p1: View, position: Int, id: Long) {
                                    // The fourth reason is "other" and needs a free-text field
                                    if (position == 3){
                                        otherET.visibility = View.VISIBLE
                                    }else{
                                        otherET.visibility = View.GONE
                                    }
                                }

                                override fun onNothingSelected(p0: AdapterView<*>?) {

                                }
                            }
                            val cancelButton = view.findViewById<Button>(R.id.button3)
                            val sendButton = view.findViewById<Button>(R.id.button4)
                            sendButton.setOnClickListener {
                                // The complaint is stored at complains/{currentUid}/{peerId} with
                                // three separate writes, so a later complaint about the same peer
                                // overwrites reason, reasonId and other.
                                val reference : Firebase = Firebase("https://chat-backend.example/complains/${currentUser.uid}/${chatWith!!.id}")
                                reference.child("reason").setValue(spinner.selectedItem.toString())
                                reference.child("reasonId").setValue(spinner.selectedItemPosition)
                                reference.child("other").setValue(otherET.text.toString())
                                // dialog holds the result of builder.show() from below, so both
                                // buttons close the same dialog instance.
                                if (dialog != null){
                                    dialog?.dismiss()
                                }
                                Toast.makeText(this, "Ваша заявка была отправлена!", Toast.LENGTH_SHORT).show()
                            }

                            cancelButton.setOnClickListener {
                                if (dialog != null){
                                    dialog?.dismiss()
                                }
                            }
                            viewGroup.addView(view)
                            builder.setView(viewGroup)
                            dialog = builder.show()
                        }
                        R.id.menu_clr_chat ->{
                            // Clearing the chat empties the in-memory list, deletes this peer's
                            // local rows and removes the bubbles; nothing on the server is
                            // changed.
                            try {
                                messages.clear()
                                dbHelper.removeMessagesWithChat(chatWith!!.id.toString())
                                messagesLayout.removeAllViews()
                            }catch (e : java.lang.Exception){
                                Log.e("kg.chips.luckychat", "messages clear exception $e")
                            }
                        }
                        R.id.menu_add_friend ->{
                            try {
                                // Hides the item only in this popup instance; the next popup works
                                // this out again from the database.
                                menu.menu.findItem(R.id.menu_add_friend).isVisible = false
                                dbHelper.insertFriend(chatWith!!)
                                Snackbar.make(findViewById(R.id.chat_main), getString(R.string.addfriend), Snackbar.LENGTH_SHORT).show()
                            }catch (e : java.lang.Exception){
                                Log.e("kg.chips.luckychat", "add friends exception $e")
                            }
                        }
                    }
                    // Returning false leaves the menu click unmarked as consumed for every item.
                    return@setOnMenuItemClickListener false
                }
                menu.show()
            }
            R.id.imagePhotos ->{
                var intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
            }
        }
    }
    /**
     * Firebase.setAndroidContext has to run before any Firebase reference is built. The !! on
     * currentUser means the screen needs a signed-in user, and the extra "user" has to deserialize
     * to a User.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        Firebase.setAndroidContext(this)
        currentUser = FirebaseAuth.getInstance().currentUser!!
        chatWith = intent.getSerializableExtra("user") as User
        inboxReference = Firebase("https://chat-backend.example/messages/" + currentUser.uid + "/" + chatWith!!.id)
        peerInboxReference = Firebase("https://chat-backend.example/messages/" + chatWith!!.id.toString() + "/" + currentUser.uid)
        refAbout = Firebase("https://chat-backend.example/users/${chatWith!!.id}/info")
        val storage : FirebaseStorage = FirebaseStorage.getInstance()
        storageReference = storage.reference
        dbHelper = DBHelper(this)
        builder = AlertDialog.Builder(this)
        chatBarStatus = findViewById(R.id.chatBarStatus)
        findViewById<ImageView>(R.id.chatBarBack).setOnClickListener { onBackPressed() }
        chatList = findViewById<ScrollView>(R.id.chatList)
        // Posting the scroll defers it until the layout has been measured, so it lands on the real
        // bottom.
        messagesLayout = findViewById<LinearLayout>(R.id.linLay).apply { post { chatList.fullScroll(View.FOCUS_DOWN) } }
        sendView = findViewById<CircularImageView>(R.id.sendView)
        messageView = findViewById<EditText>(R.id.editTextMsg)
        imagePhotos = findViewById<ImageView>(R.id.imagePhotos)
        // Makes sure the audio and image directories exist before record(), showMessage and
        // downloadFile build file paths inside them.
        val myDirectory = File(Environment.getExternalStorageDirectory().toString() + "/DevSpeech/Messages/DevSpeechAudio")
        if(!myDirectory.exists()) {
            myDirectory.mkdirs()
        }
        val dirImages = File(Environment.getExternalStorageDirectory().toString() + "/DevSpeech/Messages/DevSpeechImages")
        if(!dirImages.exists()) {
            dirImages.mkdirs()
        }
        // setListeners runs first so that refAbout already has its listener; setBarInfo registers
        // the same clickListener on im_more again.
        setListeners()
        setBarInfo(findViewById(R.id.chat_main))
        // createOrOpenChat attaches the live listener only after its request returns, while
        // fillMessages draws the stored history right away; checkMessages then fetches any pending
        // messages over REST.
        createOrOpenChat()
        fillMessages()
        try {
            checkMessages()
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "checkMessagesException: $e")
        }
    }


    /**
     * Wires input and status: typing toggles the send button, a long press on it records, lifting
     * the finger either stops the recording or sends text, and the peer's "state" changes update
     * the status bar.
     */
    fun setListeners(){
        imagePhotos.setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.im_more).setOnClickListener(clickListener)
        messageView.addTextChangedListener(textWatcher)
        // A recording starts only when the text field is empty; returning false leaves the long
        // click unconsumed.
        sendView.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                if (isTextEmpty) {
                    Toast.makeText(this@ChatActivity, "Говорите", Toast.LENGTH_SHORT).show()
                    isLongClicked = true
                    record()
                }
                return false
            }
        })
        // On ACTION_UP after a long press, the recording is stopped and uploaded; on a plain tap,
        // any non-empty text is sent as a "text" message. Returning false lets the view keep
        // handling the touch, which the long-click detection above relies on.
        sendView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                hideKeyboard(messageView)
                if (isLongClicked) {
                    stopRecord()
                    isLongClicked = false
                } else {
                    val str = messageView.text.toString()
                    if (str.isNotEmpty()) {
                        sendMsgToChat(str, "text", "")
                    }
                    // Clearing the field fires textWatcher, which puts the button back into record
                    // mode.
                    messageView.setText("")
                }
            }
            false
        }
        // Only onChildChanged does anything, so this listener reports later changes to "state";
        // the first value comes from getChatStatus's GET.
        aboutListener = refAbout.addChildEventListener(object : ChildEventListener{
            override fun onChildMoved(p0: DataSnapshot?, p1: String?) {

            }

            override fun onChildChanged(p0: DataSnapshot?, p1: String?) {
                if (p0?.key == "state"){
                    setBarStatus(p0.value.toString())
                    Log.i("kg.chips.luckychat", "getState: ${p0.value.toString()}")
                }
            }

            override fun onChildAdded(p0: DataSnapshot?, p1: String?) {

            }

            override fun onCancelled(p0: FirebaseError?) {

            }

            override fun onChildRemoved(p0: DataSnapshot?) {

            }

        })
    }
    /**
     * Reads the peer's info node once over the REST endpoint. A body of the literal "null" means
     * the node is missing and is skipped; otherwise its "state" string goes into the status bar,
     * and a missing key is caught as a JSONException.
     */
    fun getChatStatus(){
        try {
            val url = "https://chat-backend.example/users/${chatWith!!.id}/info.json"
            val stringRequest = object : StringRequest(Request.Method.GET, url, com.android.volley.Response.Listener {
                if (it != "null"){
                    try {
                        val jsonObject = JSONObject(it.toString())
                        setBarStatus(jsonObject.getString("state"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("kg.chips.luckychat", "JSONException: $e")
                    }
                }
            }, com.android.volley.Response.ErrorListener { error ->
                Log.e("kg.chips.luckychat", "VolleyError: $error")
            }){
            }
            requestQueue.add(stringRequest)
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "getChatStatusException: $e")
        }
    }
    /**
     * Runs only for a successful pick that carries a data Uri. The image is decoded into bitmap
     * first because uploadFile saves that bitmap locally after the upload; if decoding throws an
     * IOException, nothing is uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData()
            try {
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                uploadFile(1, filePath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Starts the asynchronous status fetch, blanks the status until it answers, and fills in name
     * and avatar; the avatar is loaded with Picasso only when imageUrl is non-null.
     */
    fun setBarInfo(view : View){
        try {
            getChatStatus()
            setBarStatus("")
            view.findViewById<TextView>(R.id.chatBarName).text = chatWith!!.name
            view.findViewById<ImageView>(R.id.im_translate).setOnClickListener(clickListener)
            view.findViewById<ImageView>(R.id.im_more).setOnClickListener(clickListener)
            if (chatWith!!.imageUrl != null){
                Picasso.get().load(chatWith!!.imageUrl).into(view.findViewById<ImageView>(R.id.chatBarImage))
            }
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "setBarInfoException: $e")
        }
    }
    /**
     * Called from both the Volley response and the Firebase listener; any exception while setting
     * the text is only logged.
     */
    fun setBarStatus(state : String){
        try {
            chatBarStatus.text = state
        }catch (e : Exception){
            Log.e("kg.chips.luckychat", "setBarStatusException: $e")
        }
    }
    /**
     * Inflates a bubble by message.type and message.from ("out" selects the outgoing layout,
     * anything else the incoming one), appends it to messagesLayout and scrolls to the bottom. A
     * type other than "text", "record" or "image" keeps the plain msgin layout inflated first, and
     * its text is left unset.
     */
    fun showMessage(message: Message) {
        try {
            var view: View
            val inflater: LayoutInflater = layoutInflater
            view = inflater.inflate(R.layout.msgin, messagesLayout, false)
            when (message.type) {
                "text" -> {
                    view = inflater.inflate(R.layout.msgin, messagesLayout, false)
                    if (message.from == "out") {
                        view = inflater.inflate(R.layout.msgout, messagesLayout, false)
                    }
                    view.findViewById<TextView>(R.id.textView).text = message.text
                    view.findViewById<TextView>(R.id.textTime).text = ""
                }
                "record" -> {
                    // For voice notes, message.text is the file name inside the audio directory;
                    // the player is prepared here so that its duration can size the progress bar
                    // and the length label.
                    val filePath: String = "${Environment.getExternalStorageDirectory().absolutePath}/DevSpeech/Messages/DevSpeechAudio/${message.text}"
                    val mediaFile = File(filePath)
                    val msgMediaPlayer = MediaPlayer()
                    try {
                        FileInputStream(mediaFile).use { msgMediaPlayer.setDataSource(it.fd) }
                        msgMediaPlayer.prepare()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Log.e("kg.chips.luckychat", "MediaException $e")
                    }
                    view = inflater.inflate(R.layout.msgaudio_in, messagesLayout, false)
                    if (message.from == "out") {
                        view = inflater.inflate(R.layout.msgaudio_out, messagesLayout, false)
                    }
                    val audioProgBar = view.findViewById<ProgressBar>(R.id.audio_msg_progress)
                    audioProgBar.max = msgMediaPlayer.duration
                    // getPlayTimes turns the millisecond duration into m:ss, for example 83000 ms
                    // into "1:23".
                    view.findViewById<TextView>(R.id.textDuration).text = getPlayTimes(msgMediaPlayer.duration)
                    view.findViewById<TextView>(R.id.textTime).text = ""
                    // Keeps the progress bar in step with playback until it stops
                    val mRunnable = Runnable {
                        // Polls the playback position for as long as the player reports playing;
                        // each tap on play starts this loop on a new thread.
                        while (msgMediaPlayer.isPlaying) {
                            audioProgBar.progress = msgMediaPlayer.currentPosition
                        }
                    }
                    view.findViewById<ImageView>(R.id.audio_msg_play).setOnClickListener {
                        try {
                            Log.d("kg.chips.luckychat", "audio play")
                            msgMediaPlayer.start()
                            Thread { mRunnable.run() }.start()
                        } catch (e: java.lang.Exception) {
                            Log.e("kg.chips.luckychat", "playException: $e")

                        }
                        Log.v("kg.chips.luckychat", "play")
                    }
                }
                "image" -> {
                    // For images, message.text names a file in the images directory; when no
                    // bitmap loads, the ImageView is left empty.
                    val builder = AlertDialog.Builder(this)
                    view = inflater.inflate(R.layout.msgimage_in, messagesLayout, false)
                    if (message.from == "out") {
                        view = inflater.inflate(R.layout.msgimage_out, messagesLayout, false)
                    }
                    val imageView = view.findViewById<ImageView>(R.id.imageView)
                    var bmp: Bitmap? = null
                    val filePathstr = Environment.getExternalStorageDirectory().absolutePath + "/DevSpeech/Messages/DevSpeechImages/"
                    bmp = FileUtils.loadImageFromStorage(filePathstr, message.text)
                    if (bmp != null) {
                        // Halve the image until it fits into 300x300
                        while (true) {
                            if (bmp!!.height <= 300 && bmp.width <= 300) break
                            bmp = Bitmap.createScaledBitmap(bmp, bmp.width / 2, bmp.height / 2, true)
                        }
                        imageView.setImageBitmap(bmp)
                    }
                    view.findViewById<TextView>(R.id.textTime).text = ""
                    // A tap shows the scaled bitmap in a dialog; the same builder is reused for
                    // each tap and given a fresh ImageView each time.
                    view.setOnClickListener {
                        val view2 = ImageView(this)
                        view2.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        view2.setImageBitmap(bmp)
                        builder.setView(view2)
                        builder.show()
                    }
                }
            }
            messagesLayout.addView(view)
            // The scroll is posted so it runs after the new bubble has been laid out.
            messagesLayout.post { chatList.fullScroll(View.FOCUS_DOWN) }
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "FragmentChat -> showMessageException: $e")
        }
    }
    /**
     * Receives each child of this user's inbox for the peer, both the ones already there when
     * attached and new ones. The "systemmsg" placeholder is skipped; any other message is marked
     * "in", saved locally, shown (media only after its download), deleted from the server and
     * announced with the notification sound.
     */
    private val eventListener : ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot?, s: String?) {
            try {
                Log.i("kg.chips.luckychat", "ChatActivity -> onChildAdded $dataSnapshot --- s")
                // The child is mapped onto Message, so a child without a type field ends up with a
                // null type and is ignored by the next check.
                val value = dataSnapshot?.getValue(Message::class.java)
                if (value?.type != null && value.type != "systemmsg") {
                    if (value.type!!.isNotEmpty() && counter == 0 && chatWith != null) {
                        Log.i("kg.chips.luckychat", "chat12 *onChildAdded*  ")
                        value.from = "in"
                        // The server key is stored with the message so that the local row and the
                        // later messages_files row can be matched by msg_id.
                        dbHelper.addMessageIn(dataSnapshot!!.key, chatWith!!.id, value)
                        if (value.type != "text") {
                            // These values become the messages_files row; downloadFile adds
                            // msg_storage once the file is on disk.
                            val vals = ContentValues()
                            vals.put("msg_from", currentUser.uid)
                            vals.put("msg_to", chatWith!!.id)
                            vals.put("msg_id", dataSnapshot.key)
                            downloadFile(vals, value)
                        } else {
                            messages.add(value)
                            showMessage(value)
                        }
                        // The message is stored locally, so it is removed from the server
                        Firebase("https://chat-backend.example/messages/${currentUser.uid}/${chatWith!!.id}/${dataSnapshot.key}").setValue(null)
                        counter = 0
                        try {
                            // The default notification sound is played once for each message
                            // handled; if it fails, the failure is only logged.
                            RingtoneManager.getRingtone(this@ChatActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
                        } catch (e: Exception) {
                            Log.e("kg.chips.luckychat", "ringtonExceptiob: $e")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("kg.chips.luckychat", "onChildAddedExcxeption: $e")
            }
        }

        override fun onCancelled(firebaseError: FirebaseError?) {

        }

        override fun onChildChanged(dataSnapshot: DataSnapshot?, s: String?) {

        }

        override fun onChildMoved(dataSnapshot: DataSnapshot?, s: String?) {

        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot?) {

        }
    }
    /**
     * Attaches eventListener to the inbox; onDestroy removes this same instance.
     */
    private fun addEventListener(){
        inboxReference.addChildEventListener(eventListener)
    }
    /**
     * Fetches the inbox over REST before listening. The literal body "null" means the node does
     * not exist yet, so a "systemmsg" child is written to create it. The listener is attached in
     * either case, but only when the request succeeds.
     */
    private fun createOrOpenChat() {
        try {
            val url = "https://chat-backend.example/messages/" + currentUser.uid + "/" + chatWith!!.id + ".json"
            val stringRequest = object : StringRequest(Request.Method.GET, url, com.android.volley.Response.Listener {
                try {
                    if (it == "null") {
                        inboxReference.child("systemmsg").child("type").setValue("systemmsg")
                    }
                    addEventListener()

                } catch (e: Exception) {
                    Log.e("kg.chips.luckychat", "createChatException: $e")
                }
            }, com.android.volley.Response.ErrorListener { error ->
                Log.e("kg.chips.luckychat", "VolleyError: $error")
            }) {}
            requestQueue.add(stringRequest)
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "createOrOpenChatException: $e")
        }
    }
    /**
     * Runs only when the local chat list for this peer is non-empty. It downloads every pending
     * inbox entry, stores each with msg_from set to the peer id and msg_to set to "in", downloads
     * media or shows text, and deletes the entry from the server.
     */
    private fun checkMessages() {
        try {
            if (dbHelper.getUserChatList(chatWith!!).size != 0) {
                Log.i("kg.chips.luckychat", "FragChat -> checkingMessages")
                val url = "https://chat-backend.example/messages/" + currentUser.uid + "/" + chatWith!!.id + ".json"
                val stringRequest = object : StringRequest(Request.Method.GET, url, com.android.volley.Response.Listener {
                    if (it != "null") {
                        try {
                            val jsonObject = JSONObject(it.toString())
                            val keys: Iterator<String> = jsonObject.keys()
                            while (keys.hasNext()) {
                                val msgKey = keys.next()
                                val msgObject = jsonObject.getJSONObject(msgKey)
                                if (msgKey != "systemmsg") {
                                    val vals: ContentValues = ContentValues()
                                    vals.put("msg_id", msgKey)
                                    vals.put("msg_type", msgObject.getString("type"))
                                    vals.put("msg_text", msgObject.getString("text"))
                                    vals.put("msg_link", msgObject.getString("url"))
                                    vals.put("msg_time", msgObject.getString("time"))
                                    vals.put("msg_from", chatWith!!.id)
                                    vals.put("msg_to", "in")
                                    dbHelper.insertMessage(vals)
                                    // The argument order of Message is type, text, time, url,
                                    // from, the same as in sendMsgToChat.
                                    val newMessage = Message(msgObject.getString("type"), msgObject.getString("text"), msgObject.getString("time"), msgObject.getString("url"), "in")
                                    if (msgObject.getString("type") != "text") {
                                        val vals = ContentValues()
                                        vals.put("msg_from", currentUser.uid)
                                        vals.put("msg_to", chatWith!!.id)
                                        vals.put("msg_id", msgKey)
                                        downloadFile(vals, newMessage)
                                    } else {
                                        messages.add(newMessage)
                                        showMessage(newMessage)
                                    }
                                    val reference : Firebase = Firebase("https://chat-backend.example/messages/${currentUser.uid}/${chatWith!!.id}/$msgKey")
                                    reference.setValue(null)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e("kg.chips.luckychat", "JSONException: $e")
                        } catch (e: java.lang.Exception) {
                            Log.e("kg.chips.luckychat", "CheckMessException: $e")
                        }
                    }
                    // The unread counter is reset for any successful response, including the
                    // "null" body of an empty inbox.
                    try {
                        dbHelper.updateUnreadMessages(chatWith!!.id.toString(), 0)
                    } catch (e: java.lang.Exception) {
                        Log.e("kg.chips.luckychat", "database:chats update exception $e")
                    }
                }, com.android.volley.Response.ErrorListener { error ->
                    Log.e("kg.chips.luckychat", "VolleyError: $error")
                }
                ) {}
                requestQueue.add(stringRequest)
            }
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "checkMessagesException: $e")
        }
    }

    /**
     * Downloads a media message's stored object into a local file named by msg.text: images go to
     * the images directory and every other type to the audio directory. On success, the path is
     * recorded, the message is shown, and the remote object is deleted.
     */
    fun downloadFile(vals: ContentValues, msg: Message) {
        Log.i("kg.chips.luckychat", "downloadFile: ${msg.url}; ${msg.text}")
        val fileRef = storageReference.child(msg.url!!)
        var baseDir = File("${Environment.getExternalStorageDirectory().absolutePath}/DevSpeech/Messages/DevSpeechAudio")
        if (msg.type == "image") {
            baseDir = File("${Environment.getExternalStorageDirectory().absolutePath}/DevSpeech/Messages/DevSpeechImages")
        }
        val tempfile = File(baseDir, "${msg.text}")
        try {
            // Both paths are made canonical, and the file is accepted only when it resolves inside
            // baseDir; for example, a text of "../x" resolves to the parent of baseDir and stops
            // the download.
            if (!tempfile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                Log.e("kg.chips.luckychat", "downloadFile: invalid file name ${msg.text}")
                return
            }
        } catch (e: IOException) {
            Log.e("kg.chips.luckychat", "downloadFile: path exception $e")
            return
        }
        // An existing file with the same name is replaced by an empty new one, which getFile then
        // fills.
        if (tempfile.exists()){
            tempfile.delete()
        }
        try {
            tempfile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        fileRef.getFile(tempfile)
                .addOnProgressListener(OnProgressListener<FileDownloadTask.TaskSnapshot> {
                })
                .addOnSuccessListener(OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                    Log.i("kg.chips.luckychat", "fileDownloadSuccess")
                    // msg_storage completes the values passed in by the caller before the
                    // messages_files row is inserted.
                    vals.put("msg_storage", tempfile.path)
                    dbHelper.insertMessagesFiles(vals)
                    // From here on, msg.url holds the local file path instead of the storage path.
                    msg.url = tempfile.path
                    messages.add(msg)
                    showMessage(msg)
                    // The file is kept locally, so the stored copy is removed
                    fileRef.delete().addOnSuccessListener(OnSuccessListener<Void> {
                    }).addOnFailureListener(OnFailureListener {
                    })
                }).addOnFailureListener(OnFailureListener {
                    Log.i("kg.chips.luckychat", "fileDownloadFailure: $it")
                })

    }
    /**
     * type 0 uploads a finished recording and type 1 a picked image. The method goes ahead only
     * when the filePath field is set, but it uploads the file argument. Both flows set the two to
     * the same Uri.
     */
    private fun uploadFile(type: Int, file: Uri?) {
        if (filePath != null) {
            val progressDialog = ProgressDialog(this)
            progressDialog.setTitle("Uploading")
            progressDialog.show()
            // Images get a millisecond timestamp plus the extension of the picked content;
            // recordings take audioFileName, so their remote name matches the local .3gp file.
            var newFile = "${System.currentTimeMillis()}.${FileUtils.getFileExtension(this, filePath)}"
            if (type == 0) {
                newFile = audioFileName
            }
            val ref = storageReference.child("uploads/$newFile")
            ref.putFile(file!!)
                    .addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot?> {
                        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
                            progressDialog.dismiss()
                            Log.i("kg.chips.luckychat", "onSuccess: ${taskSnapshot!!.metadata!!.reference!!.downloadUrl}")
                            Toast.makeText(this@ChatActivity, "File Uploaded ", Toast.LENGTH_LONG).show()
                            // After the upload, the message carries the bare name as its text and
                            // "uploads/" plus the name as its url, which is what the receiver's
                            // downloadFile fetches from storage.
                            if (type == 0) {
                                sendMsgToChat(newFile, "record", "uploads/" + newFile)
                            } else if (type == 1) {
                                // The image is saved locally under the uploaded name so that
                                // showMessage can load the sender's own bubble from the images
                                // directory.
                                FileUtils.saveImageFile(bitmap!!, newFile)
                                sendMsgToChat(newFile, "image", "uploads/" + newFile)
                            }
                            Log.i("kg.chips.luckychat", "Uploaded ${taskSnapshot.uploadSessionUri!!.path}")
                        }
                    }).addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            progressDialog.dismiss()
                            Toast.makeText(this@ChatActivity, e.message, Toast.LENGTH_LONG).show()
                        }
                    }).addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                        override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                            // For example, 512000 of 2048000 bytes gives 25.0, shown as "Uploaded
                            // 25%...".
                            val progress: Double = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                            progressDialog.setMessage("Uploaded " + progress.toInt() + "%...")
                        }
                    })
        }
    }
    /**
     * Clears the session list and draws every stored message for this peer through the DBHelper
     * callback; those stored messages are not added back into messages.
     */
    private fun fillMessages() {
        try {
                messages.clear()
                dbHelper.getChatMessagesList(chatWith!!) {
                    showMessage(it)
                }
                // Scrolls right away as well; each showMessage also posts its own scroll for after
                // layout.
                chatList.fullScroll(View.FOCUS_DOWN)
        }catch (e : java.lang.Exception){
            Log.e("kg.chips.luckychat", "fillMessagesException: $e")
        }
    }
    /**
     * Registers the chat locally, then reads the peer's inbox for this sender to pick a free key,
     * saves the message locally, writes it into the peer's inbox and shows it. All of this happens
     * in the Volley response, so nothing is sent if the GET fails.
     */
    private fun sendMsgToChat(message: String, type: String, url:String) {
        dbHelper.insertChat(chatWith!!)
        val requestUrl = "https://chat-backend.example/messages/" + chatWith!!.id.toString() + "/" + currentUser.uid + ".json"
        val stringRequest = object : StringRequest(Request.Method.GET, requestUrl, com.android.volley.Response.Listener {
            // Finds the first free "msgN" key among the messages still on the server
            var count: Int = 0
            try {
                val jsonObject = JSONObject(it.toString())
                // For example, if the server still holds systemmsg, msg0 and msg1, count ends at 2
                // and the key becomes "msg2". A body of "null" cannot be parsed into an object, so
                // count stays 0.
                while (jsonObject.has("msg$count")) {
                    count++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e("kg.chips.luckychat", "JSONException: $e")
            }
            try {
                val db = dbHelper.getWritableDatabase()
                // Counts local rows whose msg_to is the peer id, which are the messages this user
                // sent there; incoming rows carry msg_to "in" and are not counted.
                val cursor = db.rawQuery("SELECT * FROM messages WHERE msg_to = ?;", arrayOf(chatWith!!.id.toString()))
                var msgKey: String = "msg" + cursor.count
                // A count of 0 falls back to the local count; for example, an inbox holding only
                // systemmsg and five earlier local sends gives "msg5".
                if (count != 0) {
                    msgKey = "msg" + count
                }
                cursor.close()
                val date = Date()
                val dateFormatted = SimpleDateFormat("yyyy.MM.dd  hh:mm:ss").format(date)
                val msg = Message(type, message, dateFormatted, url, "out")
                val vals: ContentValues = ContentValues()
                vals.put("msg_id", msgKey)
                vals.put("msg_type", type)
                vals.put("msg_text", message)
                vals.put("msg_link", url)
                vals.put("msg_time", dateFormatted)
                vals.put("msg_from", "out")
                vals.put("msg_to", chatWith!!.id)
                db.insert("messages", null, vals)
                // Media messages also get a messages_files row keyed by the same msg_id; unlike
                // downloads, it has no msg_storage value.
                if (type != "text") {
                    val vals = ContentValues()
                    vals.put("msg_from", currentUser.uid)
                    vals.put("msg_to", chatWith!!.id)
                    vals.put("msg_id", msgKey)
                    db.insert("messages_files", null, vals)
                }
                // Writing under msgKey in the peer's inbox triggers the peer's eventListener; if
                // the key is already taken there, the earlier entry is overwritten.
                peerInboxReference.child(msgKey).setValue(msg)
                Log.i("kg.chips.luckychat", "msgWasSend")
                messages.add(msg)
                // The database is closed after the inserts and before the bubble is drawn.
                messageView.setText("")
                db.close()
                showMessage(msg)
            } catch (e: java.lang.Exception) {
                Log.e("kg.chips.luckychat", "sendMessageException: $e")
            }
        }, com.android.volley.Response.ErrorListener { error ->
            Log.e("kg.chips.luckychat", "VolleyError: $error")
        }
        ) {}
        requestQueue.add(stringRequest)
    }

    /**
     * Hides the soft keyboard attached to the window of the given view.
     */
    private fun hideKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Gives a 200 ms buzz at the start and end of a recording: a one-shot VibrationEffect on API
     * 26 and higher, the plain duration overload below that. Any failure is swallowed.
     */
    private fun vibrate(){
        try {
            val vibrator : Vibrator= getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(200)
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Records from the microphone into a new timestamp-named .3gp file in the audio directory and
     * remembers that name in audioFileName for the upload. MediaRecorder must be set up in this
     * order: source, output format, encoder, output file, prepare, then start.
     */
    private fun record() {
        vibrate()
        try {
            val mFileName = "${System.currentTimeMillis()}.3gp"
            audioFileName = mFileName
            val root : String = Environment.getExternalStorageDirectory().absolutePath + "/DevSpeech/Messages/DevSpeechAudio/"
            recordFile = File(root + mFileName)
            var mFilePath = root + mFileName
            if (recordFile!!.exists()){
                recordFile!!.delete()
            }
            try {
                recordFile!!.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // An existing recorder is reused; stopRecord sets it to null after releasing it, so
            // each new recording normally gets a fresh instance.
            if (mediaRecorder == null)
                mediaRecorder = MediaRecorder()
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder?.setOutputFile(mFilePath)
            mediaRecorder?.prepare()
            mediaRecorder?.start()
        } catch (e: IOException) {
            // Only IOException is caught here, so other exceptions from prepare or start escape to
            // the caller.
            Log.e("mytaxiexc", "ExcOnRec $e")
        }
    }
    /**
     * Stops and releases the recorder, then uploads the recorded file as type 0. Setting filePath
     * is what lets uploadFile's check pass. If stop throws, for example because almost nothing was
     * recorded, the recorder is released and nothing is uploaded.
     */
    private fun stopRecord() {
        vibrate()
        try {
            if (mediaRecorder != null) {
                mediaRecorder!!.stop()
                mediaRecorder!!.release()
                mediaRecorder = null
                isLongClicked = false
                filePath = Uri.fromFile(recordFile)
                uploadFile(0, Uri.fromFile(recordFile))
            }
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }
    /**
     * Formats a millisecond duration as minutes and zero-padded seconds, using integer division;
     * for example, 65400 ms gives 65 s, which becomes "1:05", and 600000 ms gives "10:00".
     */
    private fun getPlayTimes(duration:Int):String{
        val mediaLength = (duration/1000)
        val m = mediaLength/60
        val s = mediaLength%60
        if (s>=10){
            return "$m:$s"
        }
        return "$m:0$s"
    }

    /**
     * Removes both Firebase listeners and stops the Volley queue, so this activity gets no more
     * callbacks from them once it is destroyed.
     */
    override fun onDestroy() {
        inboxReference.removeEventListener(eventListener)
        refAbout.removeEventListener(aboutListener)
        requestQueue.stop()
        super.onDestroy()
    }
}

/**
 * Request code that marks the picked-image result, in ChatActivity and ProfileActivity.
 */
const val PICK_IMAGE_REQUEST = 234
