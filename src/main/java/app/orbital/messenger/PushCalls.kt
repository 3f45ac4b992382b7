package app.orbital.messenger

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * FCM token registration + incoming-call push plumbing.
 */
object PushCalls {

    const val ACTION_INCOMING_CALL = "app.orbital.messenger.action.INCOMING_CALL"
    const val ACTION_DECLINE_CALL = "app.orbital.messenger.action.DECLINE_CALL"

    /** Server URL used for push registration: the Store's server_url (blank = local mode). */
    fun effectiveServerUrl(store: Store): String = store.getStr("server_url")

    /** Register the FCM token against the signed-in account. No-op when
     *  not signed in. Called on token refresh and from registerCurrentToken. */
    fun registerToken(ctx: Context, token: String) {
        // Runs off the calling thread. Any failure is swallowed with no retry, so registration is
        // best-effort.
        Thread {
            try {
                val vault = TokenVault(ctx)
                if (!vault.hasTokens()) return@Thread
                val store = Store(ctx)
                val serverUrl = effectiveServerUrl(store)
                if (serverUrl.isBlank()) return@Thread
                ApiClient(serverUrl, vault).registerDeviceToken(token)
            } catch (_: Exception) {}
        }.start()
    }

    /** Fetch the current token from Firebase, cache it and register it. */
    fun registerCurrentToken(ctx: Context) {
        try {
            // Only a successful fetch updates the cache. A failed fetch leaves the previously
            // cached token in place.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val t = task.result
                    Store(ctx).putStr("fcm_token", t)
                    registerToken(ctx, t)
                }
            }
        } catch (_: Exception) {}
    }

    /** Deregister this device's cached token (best-effort). */
    fun unregisterCurrentToken(ctx: Context) {
        // With no cached token there is nothing to remove. The cached value is not cleared
        // afterwards.
        val token = Store(ctx).getStr("fcm_token", "")
        if (token.isEmpty()) return
        Thread {
            try {
                val store = Store(ctx)
                val serverUrl = effectiveServerUrl(store)
                if (serverUrl.isBlank()) return@Thread
                ApiClient(serverUrl, TokenVault(ctx)).removeDeviceToken(token)
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Must use the same callId.hashCode() id that OrbitalFcmService passes to notify.
     */
    fun dismissCallNotification(ctx: Context, callId: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.cancel(callId.hashCode())
        } catch (_: Exception) {}
    }
}
