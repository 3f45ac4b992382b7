package app.orbital.messenger

import org.json.JSONObject

// At equal rank, the chat with the most recent activity sorts first.
class ChatsThenByNewest(val comparator: Comparator<JSONObject>, val activity: MainActivity) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var result = comparator.compare(a, b)
        if (result == 0) {
            // b is passed before a to make the order descending; getString throws if a chat has
            // no "id".
            result = compareValues(activity.lastTs(b.getString("id")), activity.lastTs(a.getString("id")))
        }
        return result
    }
}
