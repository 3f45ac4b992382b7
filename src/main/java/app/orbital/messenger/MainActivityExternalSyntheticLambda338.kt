package app.orbital.messenger

import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Same captured types as the previous listener but in another order; the handler's parameters must
 * match it.
 */
class MainActivityExternalSyntheticLambda338(val `f$0`: Ref.IntRef, val `f$1`: List<*>, val `f$2`: MainActivity, val `f$3`: Int, val `f$4`: Boolean, val `f$5`: FrameLayout, val `f$6`: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.`$r8$lambda$OEJ_vC_l08CRztEdrG_HM8ljWd8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, view)
    }
}
