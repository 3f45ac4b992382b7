/*
 * Re-renders the server chat list after every edit of the search field, passing the whole current
 * text as the query to MainActivity.renderServerChatList.
 */
package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class ServerChatSearchWatcher(val listWrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // A null Editable becomes the empty query "", so the list is still redrawn.
        val text = editable?.toString() ?: ""
        MainActivity.renderServerChatList(listWrap, activity, text)
    }

    /**
     * Left empty, because only the finished text in afterTextChanged drives the list.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
