package app.orbital.messenger

import org.json.JSONObject

// Sorts story groups so that groups with any unseen item come first
// (key 0 = has unseen, 1 = all seen or empty).
class UnseenStoriesFirst : Comparator<Map.Entry<String, List<JSONObject>>> {
    override fun compare(a: Map.Entry<String, List<JSONObject>>, b: Map.Entry<String, List<JSONObject>>): Int {
        // optBoolean returns false for a missing key, so items without a "seen" flag count as
        // unseen.
        val aUnseen = a.value.any { !it.optBoolean("seen") }
        val bUnseen = b.value.any { !it.optBoolean("seen") }
        return compareValues(if (aUnseen) 0 else 1, if (bUnseen) 0 else 1)
    }
}
