package app.orbital.messenger

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * The story viewer's left half: shows the previous status. It holds [NextStoryClick]'s values in
 * another order, and MainActivity.previousStory takes them in this one.
 */
class PreviousStoryClick(val index: Ref.IntRef, val items: List<*>, val activity: MainActivity, val count: Int, val mine: Boolean, val viewer: FrameLayout, val author: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.previousStory(index, items, activity, count, mine, viewer, author, view)
    }
}
