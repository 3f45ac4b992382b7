package app.orbital.messenger

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * The story viewer's right half: shows the next status. The IntRef is held by reference, so any
 * change to its element is seen by every holder.
 */
class NextStoryClick(val index: Ref.IntRef, val count: Int, val activity: MainActivity, val items: List<*>, val mine: Boolean, val viewer: FrameLayout, val author: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.nextStory(index, count, activity, items, mine, viewer, author, view)
    }
}
