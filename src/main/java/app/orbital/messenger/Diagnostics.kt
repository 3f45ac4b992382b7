package app.orbital.messenger

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Keeps the last sign-in failure so Settings can show it under "last_google_error". */
object Diagnostics {
    fun describe(t: Throwable): String {
        val own = t.javaClass.simpleName + (t.message?.let { ": $it" } ?: "")
        return t.cause?.let { "$own (cause: ${describe(it)})" } ?: own
    }

    fun record(ctx: Context, tag: String, t: Throwable) {
        val text = describe(t)
        Log.w("Orbital", "$tag: $text")
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        Store(ctx).putStr("last_google_error", "[$tag] $time — $text")
    }
}
