package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

/**
 * Re-renders the contact list on every edit; null text is treated as an empty query.
 */
class MainActivityShowContacts1(val wrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        MainActivity.`showContacts$renderContacts`(this.wrap, this.activity, text)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }
}
