package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

/**
 * Re-renders the contact list on every edit; null text is treated as an empty query.
 */
class ContactSearchWatcher(val wrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        MainActivity.renderContacts(wrap, activity, text)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
