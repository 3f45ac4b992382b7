package app.orbital.messenger

import android.widget.EditText
import android.widget.TextView

/**
 * Holds four EditTexts, a TextView and the activity; invoke forwards them unchanged to
 * MainActivity.
 */
class MainActivityExternalSyntheticLambda329(val `f$0`: EditText, val `f$1`: EditText, val `f$2`: EditText, val `f$3`: EditText, val `f$4`: TextView, val `f$5`: MainActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$tQWr55_UFnWd7zWt5isoJQ_jjFE`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`)
    }
}
