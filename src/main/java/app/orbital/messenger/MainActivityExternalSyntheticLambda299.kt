package app.orbital.messenger

import android.content.DialogInterface
import android.widget.CheckBox
import java.io.File

/**
 * Dialog button listener: the captured values come first, then the dialog and the clicked button
 * index i.
 */
class MainActivityExternalSyntheticLambda299(val `f$0`: MainActivity, val `f$1`: String, val `f$2`: File, val `f$3`: String, val `f$4`: String, val `f$5`: Long, val `f$6`: String, val `f$7`: CheckBox) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        MainActivity.`$r8$lambda$bb0666_IaMCw8L5eQs499vfk8xM`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, dialogInterface, i)
    }
}
