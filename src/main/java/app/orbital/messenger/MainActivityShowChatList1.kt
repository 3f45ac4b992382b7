package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

// Search box — re-render the list as the user types.
class MainActivityShowChatList1(val listWrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        // Runs on every edit with the full current text; null text becomes an empty query.
        MainActivity.`showChatList$renderList`(this.listWrap, this.activity, text)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }
}
