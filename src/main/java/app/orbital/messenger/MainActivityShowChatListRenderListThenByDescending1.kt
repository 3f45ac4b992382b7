package app.orbital.messenger

import org.json.JSONObject
import kotlin.comparisons.compareValues

// At equal rank, the chat with the most recent activity sorts first.
class MainActivityShowChatListRenderListThenByDescending1<T>(val comparator: Comparator<T>, val activity: MainActivity) : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        var result = this.comparator.compare(t, t2)
        if (result == 0) {
            // t2 is passed before t to make the order descending; getString throws if a chat has
            // no "id".
            result = compareValues(this.activity.lastTs((t2 as JSONObject).getString("id")), this.activity.lastTs((t as JSONObject).getString("id")))
        }
        return result
    }
}
