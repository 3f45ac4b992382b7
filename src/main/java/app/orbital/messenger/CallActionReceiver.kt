package app.orbital.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** The Decline action of the incoming-call notification. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != PushCalls.ACTION_DECLINE_CALL) return
        val callId = intent.getStringExtra("push_call_id") ?: return
        decline(context.applicationContext, callId, "", "", "")
    }

    companion object {
        /** Declines off the main thread, dismisses the ring and logs the call. */
        fun decline(ctx: Context, callId: String, chatId: String, name: String, kind: String) {
            PushCalls.dismissCallNotification(ctx, callId)
            val store = Store(ctx)
            store.addCallLog(JSONObject().put("callId", callId).put("chatId", chatId).put("name", name)
                .put("kind", kind).put("status", "declined").put("ts", System.currentTimeMillis()))
            Thread {
                try { ApiClient(store.getStr("server_url"), TokenVault(ctx)).declineCall(callId) } catch (_: Exception) {}
            }.start()
        }
    }
}
