package app.orbital.messenger

import org.json.JSONObject

// At equal rank, the chat with the most recent activity sorts first.
class ServerChatsThenByNewest(val comparator: Comparator<JSONObject>, val activity: MainActivity) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var result = comparator.compare(a, b)
        if (result == 0) {
            // b is compared before a, so larger srvLastTs values sort first.
            result = compareValues(activity.srvLastTs(b), activity.srvLastTs(a))
        }
        return result
    }
}
