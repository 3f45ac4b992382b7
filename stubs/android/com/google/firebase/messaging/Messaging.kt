// Stand-in for Firebase Cloud Messaging (a push service that is not rebuilt here). The service
// class is a plain android.app.Service that receives what FCM would hand it; there are no Google
// services on this device, so asking for a token fails.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>)

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task.forException(IllegalStateException("Google Play services are not available on this device"))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseMessaging()
    }
}
