/*
 * Runs synchronously on each edit, with no delay and no network call. usernameError judges the
 * format first. Only when the API reports local mode does the store check whether the name is
 * taken, so outside local mode any well-formed name is shown as available.
 */
package app.orbital.messenger

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

// Live username validation: format errors first, then (in local mode)
// whether the normalized name is already taken.
class SignUpUsernameWatcher(val userMsg: TextView, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        // An empty field clears the message instead of showing a format error.
        if (text.isEmpty()) {
            userMsg.text = ""
            return
        }
        val error = usernameError(text)
        if (error != null) {
            userMsg.text = "\u2717 " + error
            userMsg.setTextColor(Color.parseColor("#FF6B81"))
        } else {
            if (activity.api().isLocalMode() && activity.store.usernameTaken(text)) {
                // The message shows the name as normUsername returns it, not the raw text typed.
                userMsg.text = "\u2717 @" + activity.store.normUsername(text) + " is already taken"
                userMsg.setTextColor(Color.parseColor("#FF6B81"))
                return
            }
            userMsg.text = "\u2713 @" + activity.store.normUsername(text) + " is available"
            userMsg.setTextColor(Color.parseColor("#2ECC71"))
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
