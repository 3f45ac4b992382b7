/*
 * Exercises attachments, incoming calls and the push service in server mode. Before each test,
 * this device is signed in as one new server user, and a peer with its own vault has opened a
 * personal chat with that user. The file picker is answered from PickedFiles, which serves files
 * the test writes into the cache directory. Call tests drive a Realtime socket as the peer and
 * read the call log and screen. The push test calls OrbitalFcmService directly and checks the
 * posted notifications and the server's device-token record.
 */
package app.orbital.messenger

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Files offered to the picker: cache files by name, PNGs typed as images. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The type is chosen only by suffix: a path ending in .png is image/png, and anything else is
     * application/pdf.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "application/pdf"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The app needs only the type and the file itself, so the other operations do nothing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** Server mode: attachments, incoming calls, and the push service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerCallsAndMediaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val url = StubServer.url()
    private lateinit var activity: MainActivity
    /**
     * Kept so a test can deliver a new intent to the running activity.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private val root: View get() = activity.findViewById<View>(android.R.id.content)!!
    private lateinit var me: JSONObject
    /**
     * Reuses ServerAppTest's Peer holder for the second user.
     */
    private lateinit var peer: ServerAppTest.Peer
    private lateinit var chatId: String

    private fun register(vault: TokenVault) = registerUser(url, vault)

    @Before
    fun twoUsersInAChat() {
        Lang.code = "en"
        Store(app).putStr("server_url", url)
        me = register(TokenVault(app))
        // Caching the user and storing srv_user_id with the saved tokens makes launch open signed
        // in as me.
        Store(app).apply { cacheSrvUser(me); putStr("srv_user_id", me.getString("id")) }
        // The random tag gives the peer preferences, and so a vault, separate from the device's.
        val v = TokenVault(UserContext(app, UUID.randomUUID().toString()))
        peer = ServerAppTest.Peer(ApiClient(url, v), register(v), v)
        // The chat exists on the server before launch, so the app finds it when it loads.
        chatId = peer.api.createChat("personal", null, listOf(me.getString("id"))).getString("id")
    }

    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    /**
     * The chat's messages as the server stores them, read from the peer's side.
     */
    private fun peerMessages() = peer.api.fetchMessages(chatId).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun attach(name: String) {
        find(root, "📎").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Answers the picker with a URI on the picked.files authority, so PickedFiles serves the
        // file.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked.files/$name")))
    }

    @Test
    fun attachmentsAreCheckedUploadedSentAndShown() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
        // A 64×64 red PNG in the cache, for the picker to offer.
        val bmp = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        File(app.cacheDir, "pic.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // 2 × 1024 × 1024 = 2,097,152 bytes, which is 2.0 MB: over a 1 MB limit and under 25 MB.
        File(app.cacheDir, "doc.pdf").writeBytes(ByteArray(2 * 1024 * 1024) { 7 })
        launch()
        // Opening the chat needs it in the cache first.
        waitFor { activity.store.srvChat(chatId) != null }
        click(root, peer.name)
        allViews(root).filterIsInstance<EditText>().first { it.hint == Lang.t("message_hint") }.setText("see this")

        attach("pic.png")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // An image opens a dialog with exactly one checkbox, already checked.
        assertTrue(allViews(dialog.window!!.decorView).filterIsInstance<CheckBox>().single().isChecked)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { peerMessages().any { it.optString("mediaId").isNotEmpty() } }
        val sent = peerMessages().last()
        assertEquals("see this", sent.getString("body"))
        // The picked file was a PNG, but the server records image/jpeg, so the image was
        // re-encoded before upload.
        assertEquals("image/jpeg", sent.getJSONObject("media").getString("mime"))
        waitFor { allViews(root).any { it is ImageView && it.visibility == View.VISIBLE && it.drawable != null } }

        // Lowering the stored limit to 1 MB makes the 2 MB PDF too large.
        activity.store.putStr("srv_file_max_mb", "1")
        attach("doc.pdf")
        // A non-image gets the dialog without the checkbox.
        assertTrue(allViews(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).none { it is CheckBox })
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "File is larger than 1 MB" }
        // The rejected file sent nothing: the server still holds only the image message.
        assertEquals(1, peerMessages().size)

        activity.store.putStr("srv_file_max_mb", "25")
        attach("doc.pdf")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The file label gives the size in MB to one decimal: 2,097,152 / 1,048,576 = 2.0.
        waitFor { texts(root).contains("📄 doc.pdf · 2.0 MB") }
        assertEquals("application/pdf", peerMessages().last().getJSONObject("media").getString("mime"))
    }

    @Test
    fun incomingCallIsDeclinedOrAnsweredFromTheScreenOrTheNotification() {
        // Counts two call:reject events: one from declining on screen and one from declining
        // through the notification action.
        val rejected = CountDownLatch(2)
        // A socket signed in as the peer; it both sends invites and counts the rejects sent back
        // to it.
        val rt = Realtime(url, { peer.vault.accessToken() }) { name, _ -> if (name == "call:reject") rejected.countDown() }
        rt.connect()
        launch()
        waitFor { activity.store.srvChat(chatId) != null }
        try {
            waitFor(timeoutMs = 15_000) {
                // Re-sends the invite until it shows, since the app's socket may connect after the
                // screen is up.
                if (!texts(root).contains(Lang.t("call_incoming_video"))) rt.emit("call:invite", JSONObject().put("chatId", chatId).put("kind", "video").put("callId", "call-1"))
                texts(root).contains(Lang.t("call_incoming_video")) && texts(root).contains(peer.name)
            }
            find(root, Lang.t("call_decline")).performClick()
            assertTrue(texts(root).contains(Lang.t("recent_calls")))
            assertEquals("declined", activity.store.callLog().getJSONObject(0).getString("status"))

            rt.emit("call:invite", JSONObject().put("chatId", chatId).put("kind", "audio").put("callId", "call-2"))
            waitFor { texts(root).contains(Lang.t("call_incoming_voice")) }
            // The notification's decline action is handled by the receiver alone, outside the
            // activity, and must still reach the server.
            CallActionReceiver().onReceive(app, Intent(PushCalls.ACTION_DECLINE_CALL).putExtra("push_call_id", "call-2"))
            assertTrue(rejected.await(10, TimeUnit.SECONDS))

            // Delivered through newIntent, the way a tapped incoming-call push reaches the running
            // activity.
            controller.newIntent(Intent(PushCalls.ACTION_INCOMING_CALL).putExtra("push_call_id", "call-3").putExtra("push_chat_id", chatId)
                .putExtra("push_kind", "audio").putExtra("push_caller_name", peer.name).putExtra("push_caller_username", "peer"))
            assertTrue(texts(root).containsAll(listOf(peer.name, "@peer", Lang.t("call_incoming_voice"))))
            find(root, Lang.t("call_accept")).performClick()
            // Accepting logs the call as answered, opens the chat, and shows the calls_soon toast.
            assertEquals("answered", activity.store.callLog().getJSONObject(0).getString("status"))
            assertTrue(allViews(root).any { it is EditText && it.hint == Lang.t("message_hint") })
            assertEquals(Lang.t("calls_soon"), ShadowToast.getTextOfLatestToast())
        } finally { rt.disconnect() }
    }

    @Test
    fun pushServiceRegistersTheTokenAndPostsNotificationsOnlyWhenSignedIn() {
        val service = Robolectric.setupService(OrbitalFcmService::class.java)
        // The token is stored locally at once; the registration with the server happens in the
        // background.
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", Store(app).getStr("fcm_token"))
        // Polls a DELETE of the token with the device's access token until the server answers
        // removed=true, which proves the background registration reached it.
        waitFor {
            val c = URL("$url/devices/token").openConnection() as HttpURLConnection
            c.requestMethod = "DELETE"; c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer " + TokenVault(app).accessToken())
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.write("{\"token\":\"fcm-1\"}".toByteArray())
            JSONObject(c.inputStream.bufferedReader().readText()).getBoolean("removed")
        }

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "incoming_call", "callId" to "c1", "chatId" to chatId,
            "callerName" to "Omar", "callerUsername" to "omar", "kind" to "video")))
        // Call notifications use the call id's hashCode as their id, so the same id lets them be
        // found and dismissed.
        val ring = nm.getNotification("c1".hashCode())
        assertEquals("calls", ring.channelId)
        assertEquals("Omar (@omar)", ring.extras.getString("android.title"))
        assertEquals(Lang.t("call_incoming_video"), ring.extras.getCharSequence("android.text").toString())
        PushCalls.dismissCallNotification(app, "c1")
        assertNull(nm.getNotification("c1".hashCode()))

        // Friend events use "friend_request_" plus the sender's id, hashed, as the notification
        // id.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "friend_event", "event" to "request", "fromUserId" to "u9", "fromName" to "Sara")))
        val social = nm.getNotification("friend_request_u9".hashCode())
        assertEquals("social", social.channelId)
        assertEquals("Sara " + Lang.t("soc_notif_request"), social.extras.getCharSequence("android.text").toString())
        // Launching with the notification's own intent opens the friend requests screen.
        launch(shadowOf(social.contentIntent).savedIntent)
        waitFor { texts(root).contains(Lang.t("soc_no_requests_in")) }
        assertTrue(texts(root).contains(Lang.t("soc_friend_requests")))

        // With the tokens cleared the device counts as signed out, so the next call push posts
        // nothing.
        TokenVault(app).clear()
        service.onMessageReceived(RemoteMessage(mapOf("type" to "incoming_call", "callId" to "c2", "chatId" to chatId)))
        assertNull(nm.getNotification("c2".hashCode()))
    }
}
