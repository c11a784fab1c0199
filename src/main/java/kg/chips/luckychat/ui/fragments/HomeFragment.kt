/*
 * Shows a list of users in a ListView, fills it from the local database, and can search local data
 * together with a remote users.json feed. It can also pick a random online user from that feed.
 * onCreateView wires the views, creates the DBHelper and loads the saved chats. Search text goes
 * through search, which queries the database, and then searchInDB, which fetches the remote data
 * and rebuilds the list. The floating button runs getRandomUser, which fetches the feed and hands
 * one online user to showUserInDialog; the dialog's buttons then start a chat, fetch again or
 * close. usersList is the single backing list of the ChatsAdapter, so every path changes it and
 * then calls notifyDataSetChanged.
 */
package kg.chips.luckychat.ui.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.firebase.client.Firebase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import java.util.Random

import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.DBHelper
import kg.chips.luckychat.models.User
import kg.chips.luckychat.ui.adapters.ChatsAdapter
import kg.chips.luckychat.ui.screens.ChatActivity

import org.json.JSONException
import org.json.JSONObject

class HomeFragment : Fragment(){
    private lateinit var peopleList: ListView
    private lateinit var dbHelper: DBHelper
    private lateinit var progressDialog: ProgressDialog
    private lateinit var progressBar: ProgressBar
    private lateinit var searchView: EditText
    private lateinit var alertDialog: AlertDialog
    val usersList = ArrayList<User>()
    /**
     * The queue is lazy because requireContext can only succeed once the fragment is attached.
     * Keeping the Lazy object also lets onDestroy check whether a queue was ever built.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        progressBar = rootView.findViewById(R.id.progressBar)
        searchView = rootView.findViewById(R.id.searchView)
        // The Next, Done and Search keyboard actions all close the keyboard and run a search.
        // Returning true consumes the action; any other action returns false and is left to the
        // system.
        searchView.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(v)
                search(searchView.text.toString())
                return@setOnEditorActionListener true
            }else
                return@setOnEditorActionListener false
        }

        searchView.isActivated = false
        peopleList = rootView.findViewById(R.id.peopleList)
        // The adapter must be set here, before loadList further down, because loadList and every
        // later refresh cast peopleList.adapter to ChatsAdapter.
        peopleList.adapter = ChatsAdapter(requireContext(), usersList)
        peopleList.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(requireContext(), ChatActivity::class.java)
            // The clicked position indexes usersList directly, so the list and the adapter must
            // stay in the same order.
            intent.putExtra("user", usersList[position])
            startActivity(intent)
        }
        peopleList.setOnItemLongClickListener { parent, view, position, id ->
            val popup = PopupMenu(requireContext(), view)
            popup.inflate(R.menu.popupmenu)
            popup.setOnMenuItemClickListener { item ->
                when(item.itemId){
                    R.id.m_del -> {
                        // The chat is removed from the database first, then from the in-memory
                        // list at the same position, so both stay in step before the adapter
                        // refresh.
                        dbHelper.removeChat(usersList[position])
                        usersList.removeAt(position)
                        (peopleList.adapter as ChatsAdapter).notifyDataSetChanged()
                        return@setOnMenuItemClickListener false
                    }else -> {
                        return@setOnMenuItemClickListener false
                    }
                }
            }
            popup.show()
            return@setOnItemLongClickListener true
        }

        progressDialog = ProgressDialog(requireContext())
        rootView.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            progressDialog.setMessage("Searching...")
            progressDialog.show()
            getRandomUser()
        }

        searchView.isActivated = true
        // dbHelper is only assigned at this point. The listeners above use it only when they fire
        // later, but loadList needs it at once, so this line must come before loadList.
        dbHelper = DBHelper(requireContext())
        loadList()

        return rootView
    }

    private fun hideKeyboard(view: View){
        val imm = requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun search(search: String) {
        try {
            progressBar.visibility = View.VISIBLE
            // The three database queries run on the calling thread before any network work. mapOf
            // keeps insertion order, so the sections later appear as chats, friends, history.
            val data = mapOf(
                "chats" to dbHelper.getChatListWhereNameLike(search),
                "friends" to dbHelper.getFriendsListWhereNameLike(search),
                "history" to dbHelper.getHistoryUsersWhereNameLike(search))
            searchInDB(search, data)
        }catch (e: Exception) {}
    }

    private fun searchInDB(search: String, data: Map<String, ArrayList<User>>) {
        val stringRequest = StringRequest(
            Request.Method.GET, "https://chat-data.example/users.json",
            Response.Listener<String> { response ->
                usersList.clear()
                // Each section adds an entry built from only its key, followed by that section's
                // matches. For example, 2 chat matches, 0 friends and 1 history match give: chats,
                // c1, c2, friends, history, h1.
                data.forEach { usersList.add(User(it.key)); usersList.addAll(it.value) }
                // A "people" entry is always added after the local sections. Any remote matches
                // follow it.
                usersList.add(User("people"))
                // A body of the literal text "null" skips parsing, so the list keeps only the
                // local sections and the "people" entry.
                if(response != "null")
                    try {
                        Log.i("kg.chips.luckychat", "searchInDB: 1")
                        val obj = JSONObject(response)
                        val keys = obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            try {
                                // Each top-level key is one user whose fields sit under "info". A
                                // record that lacks info or any of the read fields throws here, is
                                // logged, and only that user is skipped.
                                val map = obj.getJSONObject(key).getJSONObject("info")

                                val name = map.getString("name")
                                val level = map.getString("level")
                                val email = map.getString("email")

                                // The match is a case-sensitive substring test on name, level or
                                // email.
                                if (name.contains(search) || level.contains(search) || email.contains(search))
                                    usersList.add(User.fromJsonObject(key, map))

                            } catch (e: JSONException) {
                                Log.e("kg.chips.luckychat", "JSONKeysException: $e")
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("kg.chips.luckychat", "JSONException: $e")
                    }catch (e: Exception){
                        Log.e("kg.chips.luckychat", "JSONException: $e")
                    }
                // The progress bar is hidden and the list refreshed whether or not parsing
                // succeeded.
                progressBar.visibility = View.GONE
                (peopleList.adapter as ChatsAdapter).notifyDataSetChanged()
            },
            Response.ErrorListener { error ->
                Log.e("kg.chips.luckychat","VolleyError: $error")
                // On a network error the list is left as it was; only the progress bar is hidden.
                progressBar.visibility = View.GONE
            })
        requestQueue.value.add(stringRequest)
    }

    private fun loadList(){
        usersList.clear()
        usersList.addAll(dbHelper.getChatList())
        (peopleList.adapter as ChatsAdapter).notifyDataSetChanged()
    }

    private fun getRandomUser(){
        Firebase.setAndroidContext(context)
        val stringRequest = StringRequest(
            Request.Method.GET, "https://chat-data.example/users.json",
            Response.Listener<String> { response ->
                var user: User? = null
                // user stays null if the body is "null", nothing parses, or no one is online.
                if(response != "null")
                try {
                    val obj = JSONObject(response)
                    val keys = obj.keys()
                    val onlineUsers = ArrayList<User>()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            val map = obj.getJSONObject(key).getJSONObject("info")
                            val state = map.getString("state")
                            // Only records whose state is exactly "online" are candidates.
                            if(state == "online")
                                onlineUsers.add(User.fromJsonObject(key, map))
                        } catch (e: JSONException) {
                            Log.e("kg.chips.luckychat", "JSONKeysException: $e")
                        }
                    }

                    if(onlineUsers.size > 0) {
                        // nextInt(n) returns a value from 0 to n-1. With 3 online users, for
                        // example, index is 0, 1 or 2.
                        val index = Random().nextInt(onlineUsers.size)
                        if (index < onlineUsers.size)
                            user = onlineUsers[index]
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("kg.chips.luckychat", "JSONException: $e")
                }catch (e: Exception){
                    Log.e("kg.chips.luckychat", "JSONException: $e")
                }


                // The progress dialog shown by the button is closed before the result is shown.
                // showUserInDialog does nothing when user is null.
                progressDialog.cancel()
                showUserInDialog(user)
            },
            Response.ErrorListener { error ->
                Log.e("kg.chips.luckychat","VolleyError: $error")
                progressDialog.cancel()
            })
        requestQueue.value.add(stringRequest)
    }

    private fun showUserInDialog(user: User?) {
        if(user != null){
            try {
                val dialog = AlertDialog.Builder(requireContext())
                // The inflated view is passed this parent with attach set to false, so its layout
                // params are built for a LinearLayout. It is then added explicitly at addView
                // below.
                val parent = LinearLayout(context)
                parent.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val view = layoutInflater.inflate(R.layout.random_user_dialog_item, parent, false)
                val name = view.findViewById<TextView>(R.id.textUName)
                name.text = user.name
                // All three controls share one listener factory, which chooses an action by the
                // clicked view's id.
                view.findViewById<Button>(R.id.UMessage).setOnClickListener(dialogButtonsListener(user))
                view.findViewById<Button>(R.id.UNext).setOnClickListener(dialogButtonsListener(user))
                view.findViewById<ImageView>(R.id.UClose).setOnClickListener(dialogButtonsListener(user))

                // Picasso is only asked to load an image when a URL is present; otherwise the
                // layout's own image stays.
                if(!user.imageUrl.isNullOrEmpty())
                    Picasso.get()
                        .load(user.imageUrl)
                        .into(view.findViewById<ImageView>(R.id.UImage))

                parent.addView(view)
                dialog.setView(parent)
                // The shown dialog is stored so that the button listener can cancel it. Clicks
                // only happen after this assignment, so alertDialog is set by then.
                alertDialog = dialog.show()
            }catch (e: Exception){
                Log.e("kg.chips.luckychat", "ShowUserInDialogException: $e")
            }

        }
    }

    private fun dialogButtonsListener(user: User) : View.OnClickListener{
        return View.OnClickListener {
            when (it.id) {
                // Next closes the current dialog and repeats the same fetch-and-pick flow as the
                // floating button.
                R.id.UNext -> {
                    alertDialog.cancel()
                    progressDialog.setMessage("Searching...")
                    progressDialog.show()
                    getRandomUser()
                }
                R.id.UMessage -> {
                    // Message opens ChatActivity with the same "user" extra key that the list
                    // click uses.
                    alertDialog.cancel()
                    val intent = Intent(requireContext(), ChatActivity::class.java)
                    intent.putExtra("user", user)
                    startActivity(intent)
                }
                R.id.UClose -> {
                    alertDialog.cancel()
                }
            }
        }
    }

    /**
     * Fetches the feed and appends every parseable user after the current entries without clearing
     * the list. This parser also requires imageUrl and state in each record.
     */
    fun getUsers(){
        Firebase.setAndroidContext(context)
        val stringRequest = StringRequest(
            Request.Method.GET, "https://chat-data.example/users.json",
            Response.Listener<String> { response ->
                if(response != "null")
                    try {
                        val obj = JSONObject(response)
                        val keys = obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            try {
                                val map = obj.getJSONObject(key).getJSONObject("info")

                                val name = map.getString("name")
                                val image = map.getString("imageUrl")
                                val level = map.getString("level")
                                val email = map.getString("email")
                                val state = map.getString("state")

                                // The arguments are passed in the order key, email, name, level,
                                // state, image.
                                usersList.add(User(key, email, name, level, state, image))
                            } catch (e: JSONException) {
                                Log.e("kg.chips.luckychat", "JSONKeysException: $e")
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("kg.chips.luckychat", "JSONException: $e")
                    }
                (peopleList.adapter as ChatsAdapter).notifyDataSetChanged()
            },
            Response.ErrorListener { error ->
                Log.e("kg.chips.luckychat","VolleyError: $error")
            })
        requestQueue.value.add(stringRequest)
    }

    override fun onDestroy() {
        // The queue is stopped only if it was created, because reading value would otherwise build
        // a new queue just to stop it.
        if (requestQueue.isInitialized()) requestQueue.value.stop()
        super.onDestroy()
    }
}
