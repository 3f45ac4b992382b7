package app.orbital.messenger

import android.content.DialogInterface
import android.widget.CheckBox
import java.io.File

/**
 * The Send button of a picked image's dialog: the held values come first, then the dialog and the
 * clicked button's index, to MainActivity.sendImage.
 */
class SendImageClick(val activity: MainActivity, val chatId: String, val file: File, val name: String, val mime: String, val size: Long, val caption: String, val compress: CheckBox) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.sendImage(activity, chatId, file, name, mime, size, caption, compress, dialog, which)
    }
}
