package app.orbital.messenger

import android.view.View
import org.json.JSONObject

/**
 * Forwards the captured JSON, index and two strings, plus the clicked view, to MainActivity.
 */
class MainActivityExternalSyntheticLambda370(val `f$0`: JSONObject, val `f$1`: Int, val `f$2`: MainActivity, val `f$3`: String, val `f$4`: String) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.`$r8$lambda$Cg92onXBQRqW888FPm_b90E5IWE`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, view)
    }
}
