/*
 * Passes the whole current search text to MainActivity.renderChatList on every edit, with no
 * debounce. A null Editable is sent as an empty query.
 */
package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

// Search box — re-render the list as the user types.
class ChatSearchWatcher(val listWrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        MainActivity.renderChatList(listWrap, activity, text)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
