package app.orbital.messenger

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Twelve captured values are forwarded in declaration order, then the clicked view, which may be
 * null here.
 */
class MainActivityExternalSyntheticLambda392(val `f$0`: EditText, val `f$1`: Boolean, val `f$2`: MainActivity, val `f$3`: TextView, val `f$4`: String, val `f$5`: String, val `f$6`: JSONObject, val `f$7`: TextView, val `f$8`: LinearLayout, val `f$9`: TextView, val `f$10`: Boolean, val `f$11`: ScrollView) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.`$r8$lambda$8NzmaAJkgiEbPAE0OfN0BtsURKs`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$10`, this.`f$11`, view)
    }
}
