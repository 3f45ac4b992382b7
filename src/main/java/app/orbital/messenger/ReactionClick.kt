package app.orbital.messenger

import android.view.View
import org.json.JSONObject

/**
 * An emoji of the reaction picker: forwards the message, the emoji's index, the chat id and the
 * emoji, plus the clicked view, to MainActivity.toggleReaction.
 */
class ReactionClick(val message: JSONObject, val index: Int, val activity: MainActivity, val chatId: String, val emoji: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.toggleReaction(message, index, activity, chatId, emoji, view)
    }
}
