package app.orbital.messenger

import org.json.JSONObject
import kotlin.comparisons.compareValues

// Sorts story groups so that groups with any unseen item come first
// (key 0 = has unseen, 1 = all seen or empty).
class MainActivityBuildStoriesRowSortedBy1<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        val list = (t as Map.Entry<*, *>).value as Iterable<*>
        // optBoolean returns false for a missing key, so items without a "seen" flag count as
        // unseen.
        val z = list.any { !(it as JSONObject).optBoolean("seen") }
        val numValueOf = if (z) 0 else 1
        val list2 = (t2 as Map.Entry<*, *>).value as Iterable<*>
        val z2 = list2.any { !(it as JSONObject).optBoolean("seen") }
        return compareValues(numValueOf, if (z2) 0 else 1)
    }
}
