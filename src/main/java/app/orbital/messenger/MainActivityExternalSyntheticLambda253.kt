package app.orbital.messenger

import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Runnable that forwards its six captured values, in order, to a MainActivity handler.
 */
class MainActivityExternalSyntheticLambda253(val `f$0`: String, val `f$1`: String, val `f$2`: MainActivity, val `f$3`: Long, val `f$4`: ImageView, val `f$5`: LinearLayout) : Runnable {
    override fun run() {
        MainActivity.`$r8$lambda$wBGfOnXkx894W_G6FnI5_sIaA2o`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
