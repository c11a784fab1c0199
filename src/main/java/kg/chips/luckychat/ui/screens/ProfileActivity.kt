/*
 * Shows and edits the signed-in user's name, email, level and photo. Every field starts disabled;
 * each edit icon enables its field and swaps itself for a save icon, and the save icon disables
 * the field again and writes the value to Firebase Auth (name, email) and to the user's info node
 * in the realtime database (name, email, level). The level spinner is preset from a REST GET of
 * that same node. Tapping the photo opens an image picker, and the chosen bitmap is shown, halved
 * until small, uploaded to Firebase Storage, and its file name stored as imageUrl.
 */
package kg.chips.luckychat.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.firebase.client.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.FileUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * uploadFile rebinds its parameter bmp as a local var, which this suppression allows without a
 * warning.
 */
@Suppress("NAME_SHADOWING")
class ProfileActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var user: FirebaseUser
    private lateinit var userReference: Firebase
    /**
     * Holds the picked image at full size until the upload succeeds, when it is shrunk in place
     * and saved locally.
     */
    private var bitmap: Bitmap? = null
    private var edited: Boolean = false

    // Storage
    private var filePath: Uri? = null
    /**
     * Root of Firebase Storage; uploads go under images/.
     */
    private lateinit var storageReference: StorageReference

    // Views
    private lateinit var userImage: CircularImageView
    private lateinit var userName: EditText
    private lateinit var userMail: EditText
    private lateinit var userLevel: Spinner
    private lateinit var editUserName: ImageView
    private lateinit var editUserMail: ImageView
    private lateinit var editUserLevel: ImageView
    private lateinit var saveUserName: ImageView
    private lateinit var saveUserMail: ImageView
    private lateinit var saveUserLevel: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        Firebase.setAndroidContext(this)

        // Throws if no user is signed in, so this screen assumes a session.
        user = FirebaseAuth.getInstance().currentUser!!

        storageReference = FirebaseStorage.getInstance().reference

        val url = "https://app-database.example/users/${user.uid}/info"
        userReference = Firebase(url)

        userImage = findViewById(R.id.profileUserImage)
        userImage.setOnClickListener(this)
        // Any exception from the photo load is caught and logged so the screen still opens.
        try {
            if (user.photoUrl != null) {
                Picasso.get().load(user.photoUrl.toString()).into(userImage)
            }
        } catch (e: Exception) {
            Log.e("kg.chips.luckychat", "imageLoadTExc $e")
        }

        userName = findViewById(R.id.profileUserName)
        userName.setText(user.displayName)
        userName.isEnabled = false

        userMail = findViewById(R.id.profileUserEmail)
        userMail.setText(user.email)
        userMail.isEnabled = false

        userLevel = findViewById(R.id.profileUserLevel)
        // The level is filled in asynchronously, and the spinner stays disabled until its edit
        // icon is tapped.
        getLevel()
        userLevel.isEnabled = false

        editUserName = findViewById(R.id.editUserName)
        editUserName.setOnClickListener(this)
        editUserMail = findViewById(R.id.editUserEmail)
        editUserMail.setOnClickListener(this)
        editUserLevel = findViewById(R.id.editUserLevel)
        editUserLevel.setOnClickListener(this)

        saveUserName = findViewById(R.id.saveUserName)
        saveUserName.setOnClickListener(this)
        saveUserMail = findViewById(R.id.saveUserEmail)
        saveUserMail.setOnClickListener(this)
        saveUserLevel = findViewById(R.id.saveUserLevel)
        saveUserLevel.setOnClickListener(this)
    }

    /**
     * Selects the spinner entry whose text equals the stored "level" string, e.g. "Beginner"; a
     * "null" body or missing key throws JSONException, which is logged, and with no break the last
     * matching entry wins.
     */
    private fun getLevel() {
        // The ".json" suffix reads the same node as userReference through a plain REST GET.
        val url = "https://app-database.example/users/${user.uid}/info.json"
        val request = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {
                        val obj = JSONObject(response)
                        for (i in 0 until userLevel.count) {
                            if (userLevel.getItemAtPosition(i).toString() == obj.getString("level")) {
                                userLevel.setSelection(i)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("kg.chips.luckychat", "JSONException: $e")
                    } catch (e: Exception) {
                        Log.e("kg.chips.luckychat", "NException: $e")
                    }
                },
                Response.ErrorListener { error -> Log.e("kg.chips.luckychat", "VolleyError: $error") })
        Volley.newRequestQueue(this).add(request)
    }

    /**
     * Edit icons enable the field, hide themselves and show the save icon; save icons reverse that
     * and persist the value.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.editUserName -> {
                userName.isEnabled = true
                editUserName.visibility = View.GONE
                saveUserName.visibility = View.VISIBLE
                edited = true
            }
            R.id.editUserEmail -> {
                userMail.isEnabled = true
                editUserMail.visibility = View.GONE
                saveUserMail.visibility = View.VISIBLE
                edited = true
            }
            R.id.editUserLevel -> {
                userLevel.isEnabled = true
                editUserLevel.visibility = View.GONE
                saveUserLevel.visibility = View.VISIBLE
                edited = true
            }
            R.id.saveUserName -> {
                userName.isEnabled = false
                saveUserName.visibility = View.GONE
                editUserName.visibility = View.VISIBLE

                // Auth and database are updated separately, and neither result is checked before
                // moving on.
                val profileUpdates = UserProfileChangeRequest.Builder()
                profileUpdates.setDisplayName(userName.text.toString())
                user.updateProfile(profileUpdates.build())

                userReference.child("name").setValue(userName.text.toString())

            }
            R.id.saveUserEmail -> {
                userMail.isEnabled = false
                saveUserMail.visibility = View.GONE
                editUserMail.visibility = View.VISIBLE

                // The database email is written whatever the outcome of updateEmail.
                user.updateEmail(userMail.text.toString())
                userReference.child("email").setValue(userMail.text.toString())

            }
            R.id.saveUserLevel -> {
                userLevel.isEnabled = false
                saveUserLevel.visibility = View.GONE
                editUserLevel.visibility = View.VISIBLE

                // Stores the entry's text, the same text getLevel matches when loading.
                userReference.child("level").setValue(userLevel.selectedItem.toString())
            }
            R.id.profileUserImage -> {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // The picked image comes back to onActivityResult under PICK_IMAGE_REQUEST.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, a cancel, or a missing Uri is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            filePath = data.data
            try {
                // Decodes the full-size image; an IOException is only printed, and no upload
                // starts.
                bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                userImage.setImageBitmap(bitmap)
                uploadFile(1, bitmap!!)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun uploadFile(type: Int, bmp: Bitmap) {
        var bmp = bmp
        if (filePath != null) {
            // The file name combines a fixed prefix, the current time in milliseconds and the
            // source extension, so repeated uploads do not overwrite each other.
            val fName = "_firebase_storage_" + System.currentTimeMillis() + "." + FileUtils.getFileExtension(this, filePath!!)
            val ref = storageReference.child("images/$fName")

            // Halves both sides while both exceed 250, e.g. 1600x1200 -> 800x600 -> 400x300 ->
            // 200x150; a 1000x200 image is not scaled, because its height is already at most 250.
            while (bmp.height > 250 && bmp.width > 250) {
                bmp = Bitmap.createScaledBitmap(bmp, bmp.width / 2, bmp.height / 2, true)
            }
            val data = FileUtils.getBytesFromBitmap(bmp)

            val uploadTask = ref.putBytes(data)
            // Success stores the storage file name, not a download URL, as imageUrl, shrinks the
            // field bitmap the same way and saves it under that name, then points the Auth photo
            // at a fixed local path; failure and progress are ignored.
            uploadTask.addOnSuccessListener { taskSnapshot ->
                Log.i("kg.chips.luckychat", "onSuccess: ${taskSnapshot.metadata!!.reference!!.downloadUrl}")
                userReference.child("imageUrl").setValue(fName)

                while (bitmap!!.height > 250 && bitmap!!.width > 250)
                    bitmap = Bitmap.createScaledBitmap(bitmap!!, bitmap!!.width / 2, bitmap!!.height / 2, true)
                FileUtils.saveImageFile(bitmap!!, fName)


                val profileUpdates = UserProfileChangeRequest.Builder()
                profileUpdates.setPhotoUri(
                        Uri.fromFile(File(Environment.getExternalStorageDirectory().absolutePath + "/caches/Messages/Images/mainphoto.jpg")))

                user.updateProfile(profileUpdates.build())

                val uploadSessionUri = taskSnapshot.uploadSessionUri!!
                Log.i("kg.chips.luckychat", "Uploaded " + uploadSessionUri.path)
            }.addOnFailureListener {
            }.addOnProgressListener {
            }
        }
    }

    /**
     * The toolbar up arrow behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
