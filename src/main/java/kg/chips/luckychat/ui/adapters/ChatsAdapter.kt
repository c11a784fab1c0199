/*
 * Shows User entries as list rows, drawing either a section title row or a user row with name,
 * avatar and unread badge. The adapter reads the caller's ArrayList directly rather than
 * ArrayAdapter's own storage, so callers change that list in place and then call
 * notifyDataSetChanged to refresh the rows.
 */
package kg.chips.luckychat.ui.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

import kg.chips.luckychat.R
import kg.chips.luckychat.models.User

/**
 * No items are handed to ArrayAdapter, so getCount, getItem and getItemId below read users
 * instead.
 */
class ChatsAdapter(val c: Context, private val users: ArrayList<User>) : ArrayAdapter<User>(c, 0) {
    private val inflater = LayoutInflater.from(c)

    override fun getCount() = users.size

    override fun getItem(position: Int) = users[position]

    /**
     * The id is simply the position, so a row's id shifts when earlier rows are removed.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new user row is inflated on every call; if binding throws, this partly bound row is
        // returned.
        var v = inflater.inflate(R.layout.user_list_item, parent, false)
        val u = users[position]
        try {
            // These ids mark section header rows rather than real users
            when (u.id) {
                "chats", "friends", "history", "people" -> {
                    // A header id swaps in a title row and returns it at once, so none of the
                    // user-row binding below runs.
                    val titlev = inflater.inflate(R.layout.title_item, parent, false)
                    v = titlev
                    val text = titlev.findViewById<TextView>(R.id.text)
                    when (u.id) {
                        "chats" -> text.text = context.getString(R.string.schats)
                        "friends" -> text.text = context.getString(R.string.sfriends)
                        "history" -> text.text = context.getString(R.string.shistory)
                        "people" -> text.text = context.getString(R.string.speople)
                    }
                    return titlev
                }
            }
            val tvname: TextView = v.findViewById(R.id.textUserName)
            tvname.text = u.name
            // A null or empty imageUrl skips Picasso and leaves the layout's default image.
            if (!u.imageUrl.isNullOrEmpty()) {
                val image: CircularImageView = v.findViewById(R.id.userImage)
                Picasso.get().load(u.imageUrl).into(image)
            }
            val tvmc: TextView = v.findViewById(R.id.textUnreadMessageCount)
            val im: ImageView = v.findViewById(R.id.unreadMessageImage)
            // Only a count of exactly 0 hides both badge views; any other value, for example 3, is
            // shown as the text "3".
            if (u.unreadMessageCount == 0){
                im.visibility = View.GONE
                tvmc.visibility = View.GONE
            } else tvmc.text = u.unreadMessageCount.toString()
        } catch (e: Exception) {Log.e("kg.chips.luckychat", "ChatsAdapter: getView: Exception: $e")}
        return v
    }
}
