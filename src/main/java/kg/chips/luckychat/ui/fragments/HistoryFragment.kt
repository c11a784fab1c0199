/*
 * Lists the chat history entries stored by DBHelper in a ListView through ChatsAdapter, opening a
 * chat on tap and offering removal from history on long press. usersList is the very list the
 * adapter reads, so loading and removal both edit it in place and then call notifyDataSetChanged.
 * dbHelper and listView are assigned in onCreateView before loadList, which uses both.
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

class HistoryFragment : Fragment() {
    private lateinit var dbHelper: DBHelper
    private lateinit var listView: ListView
    /**
     * Shared with the adapter by reference; replacing this list instead of editing it would leave
     * the adapter on the old data.
     */
    private var usersList = ArrayList<User>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_history, container, false)
        dbHelper = DBHelper(requireContext())
        listView = v.findViewById(R.id.historyList)
        listView.adapter = ChatsAdapter(requireContext(), usersList)
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val intent = Intent(requireContext(), ChatActivity::class.java)
                // The tapped User is handed to ChatActivity under the "user" extra key.
                intent.putExtra("user", usersList[position])
                startActivity(intent)
            }
        }
        listView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(p: AdapterView<*>?, v: View?, position: Int, id: Long): Boolean {
                // The menu appears next to the row that was long-pressed.
                val menu = PopupMenu(requireContext(), v)
                menu.inflate(R.menu.popupmenu)
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if (item?.itemId == R.id.m_del){
                            // removeHistory runs before removeAt, so the pressed user is still at
                            // position when it is read.
                            dbHelper.removeHistory(usersList[position])
                            usersList.removeAt(position)
                            (listView.adapter as ChatsAdapter).notifyDataSetChanged()
                        }
                        // The menu click is reported as not consumed in every case.
                        return false
                    }
                })
                menu.show()
                // Consuming the long press keeps the tap handler above from also opening a chat.
                return true
            }
        }
        // Loading runs after the adapter is attached, so the refresh inside loadList reaches it.
        loadList()
        return v
    }

    private fun loadList(){
        // Refill the list the adapter holds instead of replacing it
        val history = dbHelper.getHistoryList()
        usersList.clear()
        usersList.addAll(history)
        (listView.adapter as ChatsAdapter).notifyDataSetChanged()
    }
}
