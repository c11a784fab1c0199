/*
 * Lists the friends stored by DBHelper in a ListView through ChatsAdapter, opening a chat on tap
 * and offering removal on long press. usersList is shared by reference with the adapter, so every
 * change is made in place and followed by notifyDataSetChanged. onCreateView sets dbHelper and
 * listView before calling loadList, which needs both.
 */
package kg.chips.luckychat.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupMenu

import androidx.fragment.app.Fragment

import kg.chips.luckychat.R
import kg.chips.luckychat.helpers.DBHelper
import kg.chips.luckychat.models.User
import kg.chips.luckychat.ui.adapters.ChatsAdapter
import kg.chips.luckychat.ui.screens.ChatActivity

class FriendsFragment : Fragment() {
    private lateinit var dbHelper: DBHelper
    private lateinit var listView: ListView
    /**
     * This is the same instance the adapter reads; assigning a new list would leave the adapter
     * showing the old one.
     */
    private var usersList = ArrayList<User>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(R.layout.fragment_friends, container, false)
        dbHelper =  DBHelper(requireContext())
        listView = v.findViewById(R.id.peopleList)
        listView.adapter = ChatsAdapter(requireContext(), usersList)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val intent = Intent(requireContext(), ChatActivity::class.java)
                // The tapped User goes to ChatActivity as the "user" extra, which requires User to
                // be storable in an Intent.
                intent.putExtra("user", usersList[position])
                startActivity(intent)
            }
        }
        listView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(p: AdapterView<*>?, v: View?, position: Int, id: Long): Boolean {
                // The popup is anchored to the long-pressed row view.
                val menu = PopupMenu (requireContext(), v)
                menu.inflate(R.menu.popupmenu)
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if (item?.itemId == R.id.m_del){
                            // The database row is removed before the list entry, while
                            // usersList[position] still refers to the pressed user.
                            dbHelper.removeFriend(usersList[position])
                            usersList.removeAt(position)
                            (listView.adapter as ChatsAdapter).notifyDataSetChanged()
                        }
                        // Returning false reports the menu click as not consumed, even after a
                        // removal.
                        return false
                    }
                })
                menu.show()
                // Returning true consumes the long press so the item click listener does not also
                // fire.
                return true
            }
        }
        // The list is filled once each time the view is created.
        loadList()
        return v
    }

    private fun loadList(){
        // Refill the list the adapter holds instead of replacing it
        val friends = dbHelper.getFriendsList()
        usersList.clear()
        usersList.addAll(friends)
        (listView.adapter as ChatsAdapter).notifyDataSetChanged()
    }
}
