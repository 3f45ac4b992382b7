// Stand-in for androidx.core's NotificationCompat (not served by the registries here): a small
// working replacement, with only the members Orbital calls, that builds a real android.app.Notification.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val CATEGORY_CALL = Notification.CATEGORY_CALL
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * Wraps the platform Notification.Builder constructor that takes a channel ID, which
         * exists only from API 26, whereas androidx's NotificationCompat.Builder also runs on
         * older Android versions.
         */
        private val b = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setVisibility(visibility: Int) = apply { b.setVisibility(visibility) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) = apply { b.setFullScreenIntent(intent, highPriority) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { b.addAction(icon, title, intent) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun setTimeoutAfter(durationMs: Long) = apply { b.setTimeoutAfter(durationMs) }
        fun build(): Notification = b.build()
    }
}
