package app.orbital.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class MainActivityShowServerChatList1(val listWrap: LinearLayout, val activity: MainActivity) : TextWatcher {
    /**
     * Re-renders the server chat list on every edit; null text becomes an empty query.
     */
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        MainActivity.`showServerChatList$renderList$400`(this.listWrap, this.activity, text)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
    }
}
