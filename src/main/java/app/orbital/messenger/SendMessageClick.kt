package app.orbital.messenger

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * The chat composer's Send button: its twelve values are forwarded in declaration order, then the
 * clicked view, which may be null here.
 */
class SendMessageClick(val input: EditText, val server: Boolean, val activity: MainActivity, val reply: TextView, val chatId: String, val myName: String, val chat: JSONObject, val subtitle: TextView, val messages: LinearLayout, val empty: TextView, val secret: Boolean, val scroll: ScrollView) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.sendMessage(input, server, activity, reply, chatId, myName, chat, subtitle, messages, empty, secret, scroll, view)
    }
}
