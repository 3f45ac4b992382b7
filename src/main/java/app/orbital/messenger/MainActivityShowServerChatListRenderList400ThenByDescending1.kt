package app.orbital.messenger

import org.json.JSONObject
import kotlin.comparisons.compareValues

// At equal rank, the chat with the most recent activity sorts first.
class MainActivityShowServerChatListRenderList400ThenByDescending1<T>(val comparator: Comparator<T>, val activity: MainActivity) : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        var result = this.comparator.compare(t, t2)
        if (result == 0) {
            // t2 is compared before t, so larger srvLastTs values sort first.
            result = compareValues(this.activity.srvLastTs(t2 as JSONObject), this.activity.srvLastTs(t as JSONObject))
        }
        return result
    }
}
