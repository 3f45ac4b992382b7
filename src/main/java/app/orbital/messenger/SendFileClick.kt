package app.orbital.messenger

import android.content.DialogInterface
import java.io.File

/**
 * Like [SendImageClick] minus the Compress CheckBox, for any other picked file; a null dialog is
 * passed on as is.
 */
class SendFileClick(val activity: MainActivity, val chatId: String, val file: File, val name: String, val mime: String, val size: Long, val caption: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MainActivity.sendPickedFile(activity, chatId, file, name, mime, size, caption, dialog, which)
    }
}
