package app.orbital.messenger

import android.content.DialogInterface
import java.io.File

/**
 * Like the dialog listener with a CheckBox, minus the CheckBox; a null dialogInterface is passed
 * on as is.
 */
class MainActivityExternalSyntheticLambda387(val `f$0`: MainActivity, val `f$1`: String, val `f$2`: File, val `f$3`: String, val `f$4`: String, val `f$5`: Long, val `f$6`: String) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        MainActivity.`$r8$lambda$v5nEG_uOyrO9AvwhF1QYSFNKkR4`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, dialogInterface, i)
    }
}
