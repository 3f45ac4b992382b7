/*
 * Turns Firebase data pushes into local notifications and passes refreshed tokens on to the
 * server. onMessageReceived routes on the "type" key to one of two handlers. Each handler first
 * sets Lang.code from the stored "ui_lang", then drops the push if TokenVault holds no tokens.
 * Otherwise it builds a PendingIntent into MainActivity and posts a notification whose id is the
 * same hash used as that intent's request code.
 */
package app.orbital.messenger

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM data pushes and posts the incoming-call and friend-event notifications. */
class OrbitalFcmService : FirebaseMessagingService() {

    /**
     * Caches the token under "fcm_token" first, then hands it to PushCalls.registerToken. That
     * call registers it on a background thread, and only when the user is signed in and a server
     * URL is stored.
     */
    override fun onNewToken(token: String) {
        Store(applicationContext).putStr("fcm_token", token)
        PushCalls.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // A missing or unknown type is ignored and posts nothing.
        when (d["type"]) {
            "friend_event" -> handleFriendEvent(d)
            "incoming_call" -> handleIncomingCall(d)
            else -> Unit
        }
    }

    private fun handleIncomingCall(d: Map<String, String>) {
        // A push that lacks callId or chatId is dropped before anything is shown.
        val callId = d["callId"] ?: return
        val chatId = d["chatId"] ?: return
        // Any kind other than exactly "video", including a missing one, rings as audio.
        val kind = if (d["kind"] == "video") "video" else "audio"
        // An absent or empty callerName falls back to "Orbital user".
        val name = d["callerName"]?.takeIf { it.isNotEmpty() } ?: "Orbital user"
        val username = d["callerUsername"] ?: ""

        // UI language follows the in-app setting, not the raw device locale.
        val st = Store(applicationContext)
        Lang.code = st.getStr("ui_lang", "en")

        // A signed-out device must never ring.
        if (!TokenVault(applicationContext).hasTokens()) {
            return
        }

        // Full-screen incoming-call notification that opens MainActivity with the call details.
        val open = Intent(applicationContext, MainActivity::class.java).apply {
            action = PushCalls.ACTION_INCOMING_CALL
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("push_call_id", callId)
            putExtra("push_chat_id", chatId)
            putExtra("push_kind", kind)
            putExtra("push_caller_name", name)
            putExtra("push_caller_username", username)
        }
        // The request code is the call id's hash. Different calls keep separate intents, while a
        // repeated push for the same call replaces this intent's extras.
        val openPi = PendingIntent.getActivity(
            applicationContext, callId.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Decline straight from the shade, without opening the app.
        val declineIntent = Intent(applicationContext, CallActionReceiver::class.java).apply {
            action = PushCalls.ACTION_DECLINE_CALL
            putExtra("push_call_id", callId)
        }
        // The request code is offset by one so the decline broadcast stays distinct from the open
        // intent of the same call.
        val declinePi = PendingIntent.getBroadcast(
            applicationContext, callId.hashCode() + 1, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: an empty callerName with callerUsername "pilot" gives "Orbital user (@pilot)".
        // With no username the handle part is left out.
        val title = name + if (username.isNotEmpty()) " (@$username)" else ""
        val body = Lang.t(if (kind == "video") "call_incoming_video" else "call_incoming_voice")
        // Posted on the "calls" channel as ongoing, so it cannot be swiped away. It is withdrawn
        // after 60 seconds if the user neither answers nor declines.
        val n = NotificationCompat.Builder(applicationContext, "calls")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(openPi, true)
            .setContentIntent(openPi)
            .addAction(android.R.drawable.sym_call_missed, Lang.t("call_decline"), declinePi)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000L)
            .build()
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Any failure to post is swallowed, so the device simply does not ring.
        try {
            // Keyed by callId so PushCalls.dismissCallNotification can cancel exactly this ring.
            nm.notify(callId.hashCode(), n)
        } catch (_: Exception) {}
    }

    private fun handleFriendEvent(d: Map<String, String>) {
        // Use the in-app language setting so the strings match the app.
        val st = Store(applicationContext)
        Lang.code = st.getStr("ui_lang", "en")

        // The language is set before this check, as in the call path, and a signed-out device
        // posts nothing.
        if (!TokenVault(applicationContext).hasTokens()) return
        val event = d["event"] ?: return
        // Only "request" and "accepted" produce a notification.
        if (event != "request" && event != "accepted") return
        val name = d["fromName"]?.takeIf { it.isNotEmpty() } ?: "Orbital user"
        val username = d["fromUsername"] ?: ""
        val who = name + if (username.isNotEmpty()) " (@$username)" else ""
        val title = Lang.t(if (event == "request") "soc_notif_request_title" else "soc_notif_accepted_title")
        val text = who + " " + Lang.t(if (event == "request") "soc_notif_request" else "soc_notif_accepted")
        val open = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A request opens the Requests tab, an acceptance opens Contacts.
            putExtra("nav_target", if (event == "request") "requests" else "contacts")
        }
        val fromUserId = d["fromUserId"]
        // The request code and the notification id share the key "friend_<event>_<fromUserId>". A
        // second event of the same kind from the same sender replaces the first. A missing
        // fromUserId leaves one shared slot per event kind.
        val pi = PendingIntent.getActivity(
            applicationContext, ("friend_$event" + "_" + (fromUserId ?: "")).hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Unlike the call ring, this is private on the lock screen and is removed when tapped.
        val n = NotificationCompat.Builder(applicationContext, "social")
            .setSmallIcon(android.R.drawable.ic_menu_add)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try { nm.notify(("friend_$event" + "_" + (fromUserId ?: "")).hashCode(), n) } catch (_: Exception) {}
    }
}
