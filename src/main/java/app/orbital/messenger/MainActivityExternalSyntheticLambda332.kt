package app.orbital.messenger

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * The IntRef is held by reference, so any change to its element is seen by every holder.
 */
class MainActivityExternalSyntheticLambda332(val `f$0`: Ref.IntRef, val `f$1`: Int, val `f$2`: MainActivity, val `f$3`: List<*>, val `f$4`: Boolean, val `f$5`: FrameLayout, val `f$6`: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.`$r8$lambda$EWC7DWDn1q1_6NZJAP1EDKMeNEU`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, view)
    }
}
