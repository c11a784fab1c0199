/*
 * Checks MainActivity's lists. Chats, friends and history come from the local DBHelper store, and
 * search also covers users in DatabaseServer; the random-user dialog is tested too. open signs in,
 * builds MainActivity, switches the bottom navigation tab, idles once and returns the list view.
 * rows renders each adapter row fresh and reads its user-name text, or the row's own text when it
 * is a plain TextView such as a section header.
 */
package kg.chips.luckychat

import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.InetSocketAddress
import java.net.ProxySelector
import kg.chips.luckychat.helpers.DBHelper
import kg.chips.luckychat.models.User
import kg.chips.luckychat.ui.fragments.HomeFragment
import kg.chips.luckychat.ui.screens.ChatActivity
import kg.chips.luckychat.ui.screens.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import standin.DatabaseServer

class ListsTest : AppTest() {
    /**
     * Lazy, so the database opens only after Robolectric has set up the application.
     */
    private val db by lazy { DBHelper(RuntimeEnvironment.getApplication()) }
    private lateinit var activity: MainActivity

    private fun open(tab: Int, listId: Int = R.id.peopleList): ListView {
        signIn()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = tab
        waitUntil { true }
        return activity.findViewById(listId)
    }

    private fun rows(list: ListView) = (0 until list.count).map {
        // Builds each row through the adapter, so rows off screen are read too.
        val v = list.adapter.getView(it, null, list)
        (v.findViewById<TextView>(R.id.textUserName) ?: v as TextView).text.toString()
    }

    /**
     * Writes a user's info to DatabaseServer with defaults: a Beginner who is online.
     */
    private fun person(id: String, name: String, level: String = "Beginner", email: String = "$id@x.example", state: String = "online") =
        DatabaseServer.put("users/$id/info", """{"name":"$name","email":"$email","level":"$level","state":"$state","imageUrl":""}""")

    private fun openedUser(): User {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // The chat screen receives the user as the serializable "user" extra.
        return intent.getSerializableExtra("user") as User
    }

    /**
     * Expects the list to hold u1 then u2. A click opens u1's chat, and a long press with its
     * delete item removes u1 from both the list and storage.
     */
    private fun opensAndDeletes(list: ListView, stored: () -> List<User>) {
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("u1", openedUser().id)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.m_del))
        assertEquals(listOf("Bob"), rows(list))
        assertEquals(listOf("u2"), stored().map { it.id })
    }

    private fun search(text: String): View {
        // The search runs only when the keyboard's search action fires, not on typing.
        activity.findViewById<EditText>(R.id.searchView).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val bar = activity.findViewById<View>(R.id.progressBar)
        // The progress bar must show at once and hide when results arrive.
        assertEquals(View.VISIBLE, bar.visibility)
        waitUntil { bar.visibility == View.GONE }
        return bar
    }

    private fun randomDialog(): AlertDialog {
        // Waits past the progress dialog, which is the latest dialog while the search runs.
        waitUntil { ShadowDialog.getLatestDialog().let { it !is ProgressDialog && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Each of the dialog's buttons closes it.
        assertFalse(isShowing)
    }

    @Test
    fun homeListsChatsMostUnreadFirstOpensAndDeletes() {
        db.insertChat(User("u2", name = "Bob", imageUrl = ""))
        db.insertChat(User("u1", name = "Ann"))
        // Three unread messages put u1 first even though it was inserted second. Its badge shows
        // 3, while the other row's badge is hidden.
        db.updateUnreadMessages("u1", 3)
        val list = open(R.id.nav_home)
        assertEquals(listOf("Ann", "Bob"), rows(list))
        val badges = (0..1).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.textUnreadMessageCount) }
        assertEquals(listOf(View.VISIBLE, View.GONE), badges.map { it.visibility })
        assertEquals("3", badges[0].text)
        opensAndDeletes(list) { db.getChatList() }
    }

    @Test
    fun searchShowsEachSectionWithLocalAndDatabaseMatches() {
        db.insertChat(User("c1", name = "Mark"))
        db.insertChat(User("c2", name = "Bob"))
        db.insertFriend(User("f1", name = "Carl"))
        db.insertHistory(User("h1", name = "Clara"))
        person("p1", "Barbara")
        person("p2", "Dan", level = "Star")
        person("p3", "Eve", email = "mary@x.example")
        person("p4", "Finn")
        val list = open(R.id.nav_home)
        search("ar")
        // Sections come in the order Chats, Friends, History and People, each header followed by
        // its matches. p2 matches by its level and p3 by its email. The chat c2 and the user p4
        // match nothing.
        assertEquals(listOf("Chats", "Mark", "Friends", "Carl", "History", "Mark", "Clara", "People", "Barbara", "Dan", "Eve"), rows(list))
    }

    @Test
    fun searchAndRandomUserHideTheirProgressOnNetworkError() {
        open(R.id.nav_home)
        val proxy = ProxySelector.getDefault()
        // Every connection now goes through this proxy, so the search and random-user requests
        // fail.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 9)))
        try {
            search("a")
            activity.findViewById<View>(R.id.floatingActionButton).performClick()
            val progress = ShadowDialog.getLatestDialog()
            waitUntil { !progress.isShowing }
        } finally {
            // Restores the default proxy so later tests reach DatabaseServer again.
            ProxySelector.setDefault(proxy)
        }
    }

    @Test
    fun randomUserDialogOffersAnOnlineUser() {
        person("p1", "Olga")
        person("p2", "Fred", state = "offline")
        open(R.id.nav_home)
        val fab = activity.findViewById<View>(R.id.floatingActionButton)
        fab.performClick()
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        val shown = ArrayList<View>()
        // Exactly one view in the progress dialog shows the Searching... text.
        progress.window!!.decorView.findViewsWithText(shown, "Searching...", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, shown.size)
        var dialog = randomDialog()
        assertFalse(progress.isShowing)
        assertEquals("Olga", dialog.findViewById<TextView>(R.id.textUName).text.toString())
        // Next closes this dialog and another one follows.
        dialog.tap(R.id.UNext)
        dialog = randomDialog()
        dialog.tap(R.id.UClose)
        fab.performClick()
        // A second press of the button offers the only online user again, and Message opens the
        // chat with p1.
        randomDialog().tap(R.id.UMessage)
        assertEquals("p1", openedUser().id)
    }

    @Test
    fun randomUserWithNobodyOnlineShowsNoDialog() {
        person("p2", "Fred", state = "offline")
        open(R.id.nav_home)
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        val progress = ShadowDialog.getLatestDialog()
        waitUntil { !progress.isShowing }
        // With nobody online, no dialog follows the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog())
    }

    @Test
    fun getUsersAppendsEveryDatabaseUserByName() {
        person("p1", "Olga", email = "olga@x.example")
        val list = open(R.id.nav_home)
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment).getUsers()
        waitUntil { list.count == 1 }
        assertEquals(listOf("Olga"), rows(list))
        assertEquals("olga@x.example", (list.adapter.getItem(0) as User).email)
    }

    @Test
    fun friendsListOpensAndDeletes() {
        db.insertFriend(User("u1", name = "Ann"))
        db.insertFriend(User("u2", name = "Bob"))
        val list = open(R.id.nav_friends)
        assertEquals(listOf("Ann", "Bob"), rows(list))
        opensAndDeletes(list) { db.getFriendsList() }
    }

    @Test
    fun historyListOpensAndDeletes() {
        db.insertHistory(User("u1", name = "Ann"))
        db.insertHistory(User("u2", name = "Bob"))
        val list = open(R.id.nav_history, R.id.historyList)
        assertEquals(listOf("Ann", "Bob"), rows(list))
        opensAndDeletes(list) { db.getHistoryList() }
    }
}
