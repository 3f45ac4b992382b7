package app.orbital.messenger

import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Loads a media message off the main thread: forwards its six values, in order, to
 * MainActivity.showMedia.
 */
class ShowMediaTask(val mediaId: String, val mime: String, val activity: MainActivity, val size: Long, val image: ImageView, val bubble: LinearLayout) : Runnable {
    override fun run() {
        MainActivity.showMedia(mediaId, mime, activity, size, image, bubble)
    }
}
