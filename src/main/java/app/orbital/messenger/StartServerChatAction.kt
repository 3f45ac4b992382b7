package app.orbital.messenger

import org.json.JSONObject

/**
 * Starts a server chat with [other]: the held values are passed unchanged, in field order, to
 * MainActivity.startServerChat.
 */
class StartServerChatAction(val activity: MainActivity, val other: JSONObject, val type: String, val memberIds: List<*>, val title: String, val then: () -> Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.startServerChat(activity, other, type, memberIds, title, then)
    }
}
