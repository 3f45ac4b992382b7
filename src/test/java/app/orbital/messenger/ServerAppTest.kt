/*
 * Drives MainActivity in server mode against the node stub server, using only the screen's own
 * views, to cover sign-up, log-in, session expiry, Google sign-in, live chats, people and profile.
 * Each test stores the server URL, may sign this device in with signInMe, and then launches the
 * activity. Other users are Peer objects that call the server directly through their own ApiClient
 * and vault. The tests read and press views through texts, find, field and click. waitFor idles
 * the main looper while background network calls finish. Server users get random names, so every
 * test can share one running stub.
 */
package app.orbital.messenger

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Server mode against stubs/server: auth, settings, chats, realtime, people and profile through the screen. */
@RunWith(RobolectricTestRunner::class)
class ServerAppTest {
    /**
     * Looked up on each use, so it always gives the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shared stub instance: StubServer caches it by name, so every test in every class reuses
     * one process and its users.
     */
    private val url = StubServer.url()
    private lateinit var activity: MainActivity
    /**
     * Valid only after launch has set activity; before that, the lateinit read throws.
     */
    private val root: View get() = activity.findViewById<View>(android.R.id.content)!!

    /** Another user of the server, with a vault of its own. */
    class Peer(val api: ApiClient, val user: JSONObject, val vault: TokenVault) {
        val id: String get() = user.getString("id")
        val name: String get() = user.getString("displayName")
    }

    /**
     * The random UserContext tag gives this peer its own preferences, so its TokenVault never
     * overwrites the device's TokenVault(app). The vault is signed in by registerUser and then
     * shared by the ApiClient and the Peer.
     */
    private fun peer(at: String = url): Peer { val v = TokenVault(UserContext(app, UUID.randomUUID().toString())); return Peer(ApiClient(at, v), registerUser(at, v), v) }

    /** This device signed in as a new server user. */
    private fun signInMe(at: String = url): JSONObject = registerUser(at, TokenVault(app)).also {
        // Caching the user and storing srv_user_id alongside the saved tokens is what lets the
        // next launch open straight on the tabs instead of the auth screen.
        Store(app).apply { cacheSrvUser(it); putStr("srv_user_id", it.getString("id")) }
    }

    private fun launch(intent: Intent? = null) {
        // setup() runs create, start and resume, so the screen is built by the time this returns;
        // each call replaces activity with a new instance.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** [p] sends [body] until the screen shows it: the socket may connect after the screen does. */
    private fun sendUntilShown(p: Peer, chatId: String, body: String, timeoutMs: Long) = waitFor(timeoutMs = timeoutMs) {
        // Sends only while the body is missing, then checks again. Because the check runs every
        // ~70 ms until the socket delivers, the peer may send several copies before the first one
        // shows.
        if (!texts(root).contains(body)) p.api.sendMessage(chatId, body)
        texts(root).contains(body)
    }

    /**
     * The auth screen can show two fields with the same hint, such as the sign-up and log-in
     * password fields, so index picks among them in view order (index 1 is the log-in password).
     */
    private fun field(hint: String, index: Int = 0) = allViews(root).filterIsInstance<EditText>().filter { it.hint == hint }[index]

    @Before
    fun serverMode() {
        // The assertions compare against Lang.t and server error texts in English, so the language
        // is fixed before any screen is built.
        Lang.code = "en"
        // A non-empty server_url puts the app in server mode; the first test clears it and then
        // expects the local-mode note.
        Store(app).putStr("server_url", url)
    }

    @Test
    fun signUpLogInAndANewServerUrlEndsTheSession() {
        launch()
        assertTrue(texts(root).contains(Lang.t("auth_note_server")))
        // Registers a peer only to borrow a username that already exists, which forces the
        // USERNAME_TAKEN error below.
        val taken = peer().user.getString("username")
        field(Lang.t("full_name")).setText("Jane Doe")
        field(Lang.t("username_hint")).setText(taken)
        field(Lang.t("email")).setText("jane.$taken@example.com")
        field(Lang.t("password")).setText("Secret#123")
        find(root, Lang.t("create_account")).performClick()
        // Server errors are shown as "message (CODE)".
        waitFor { texts(root).contains("Username @$taken is already taken (USERNAME_TAKEN)") }
        field(Lang.t("username_hint")).setText("jane_$taken")
        find(root, Lang.t("create_account")).performClick()
        // The chats tab label appearing is the sign of a finished sign-in.
        waitFor { texts(root).contains(Lang.t("tab_chats")) }
        val store = activity.store
        assertTrue(TokenVault(app).hasTokens())
        assertEquals("jane_$taken", store.srvUser(store.getStr("srv_user_id"))!!.getString("username"))
        assertTrue(store.getBool("purged_demo_v1", false))
        // The file size limit arrives from the server after sign-in, so it is polled rather than
        // read at once.
        waitFor { store.getStr("srv_file_max_mb") == "25" }

        find(root, Lang.t("tab_settings")).performClick()
        assertTrue(texts(root).contains(Lang.t("mode") + ": " + Lang.t("mode_server")))
        find(root, Lang.t("log_out")).performClick()
        // Log-out clears the tokens synchronously on the click, with no wait needed.
        assertFalse(TokenVault(app).hasTokens())
        // The log-in field accepts a username with a leading "@".
        field(Lang.t("email_or_username")).setText("@jane_$taken")
        field(Lang.t("password"), 1).setText("Wrong#123")
        find(root, Lang.t("log_in")).performClick()
        waitFor { texts(root).contains("Wrong email/username or password (INVALID_CREDENTIALS)") }
        field(Lang.t("password"), 1).setText("Secret#123")
        find(root, Lang.t("log_in")).performClick()
        waitFor { texts(root).contains(Lang.t("tab_chats")) }

        find(root, Lang.t("tab_settings")).performClick()
        // Saving an empty URL ends the server session: the tokens and srv_user_id are cleared and
        // the auth screen switches to local mode.
        field(Lang.t("server_url_label")).setText("")
        find(root, Lang.t("save_server_url")).performClick()
        assertFalse(TokenVault(app).hasTokens())
        assertEquals("", store.getStr("srv_user_id"))
        assertTrue(texts(root).contains(Lang.t("auth_note_local")))
    }

    @Test
    fun aRejectedRefreshEndsTheSessionAndReturnsToSignIn() {
        // A separately named instance, so ACCESS_TTL_S=2 (two-second access tokens) applies only
        // here; env is read only when the instance first starts, and the next test reuses the same
        // process.
        val shortUrl = StubServer.url("short-lived", "ACCESS_TTL_S" to "2")
        Store(app).putStr("server_url", shortUrl)
        val vault = TokenVault(app)
        registerUser(shortUrl, vault)
        // Keeps the access token but replaces the refresh token with one the server will refuse.
        vault.save(vault.accessToken(), "revoked")
        // 2100 ms is past the 2 s lifetime, so the access token has expired by launch and the app
        // must refresh, which fails.
        Thread.sleep(2100)
        launch()
        waitFor { texts(root).contains(Lang.t("welcome")) }
        assertFalse(vault.hasTokens())
        // Chats and the realtime check run side by side; the one that starts after sign-out may toast last.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(ApiClient.sessionExpired().message))
    }

    @Test
    fun openedWithAnExpiredAccessTokenTheAppStillGetsMessagesLive() {
        val shortUrl = StubServer.url("short-lived", "ACCESS_TTL_S" to "2")
        Store(app).putStr("server_url", shortUrl)
        // Here the refresh token stays valid, so only the access token (2 s lifetime) is stale
        // when the app opens.
        val me = signInMe(shortUrl); val p = peer(shortUrl)
        Thread.sleep(2100)
        launch()
        waitFor { texts(root).contains(Lang.t("no_server_chats")) }
        // The peer opens the chat only after the app is showing its empty list, so the message can
        // reach the screen only over the live connection.
        val chatId = p.api.createChat("personal", null, listOf(me.getString("id"))).getString("id")
        sendUntilShown(p, chatId, "While away", 10_000)
    }

    @Test
    fun googleSignInExchangesTheIdTokenWithTheServer() {
        launch()
        find(root, Lang.t("continue_google")).performClick()
        // The Google sign-in activity may be started after the click returns, so the test polls
        // for it.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val email = "g" + UUID.randomUUID().toString().take(6) + "@example.com"
        // Builds a three-part token whose middle part is unpadded URL-safe Base64 JSON holding the
        // email and name. The outer parts are placeholders, and the check against the server's me
        // below shows the account was created with this email.
        val payload = Base64.encodeToString(JSONObject().put("email", email).put("name", "Grace").toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("email", email).putExtra("displayName", "Grace").putExtra("idToken", "h.$payload.s"))
        waitFor { texts(root).contains(Lang.t("tab_chats")) }
        // A fresh ApiClient on the device vault works only if the exchange saved the tokens there.
        assertEquals(email, ApiClient(url, TokenVault(app)).me().getJSONObject("user").getString("email"))
    }

    @Test
    fun chatListAndChatFollowTheServerLive() {
        val me = signInMe(); val p = peer()
        launch()
        waitFor { texts(root).contains(Lang.t("no_server_chats")) }
        // The peer creates the chat, so this device learns of it only through the server.
        val chat = p.api.createChat("personal", null, listOf(me.getString("id")))
        val chatId = chat.getString("id")
        sendUntilShown(p, chatId, "Hi from peer", 15_000)
        click(root, p.name)
        // Either condition means the chat screen with its composer is open.
        waitFor { texts(root).contains(Lang.t("message_hint")) || allViews(root).any { it is EditText && it.hint == Lang.t("message_hint") } }
        field(Lang.t("message_hint")).setText("Reply from me")
        find(root, "➤").performClick()
        waitFor { texts(root).contains("Reply from me") }
        // The server's stored order, read from the peer's side, with the newest message last.
        val bodies = p.api.fetchMessages(chatId).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("body") } }
        assertEquals("Reply from me", bodies.last())
        // Exactly one copy on screen: the locally sent reply is not shown a second time when the
        // server echoes it back.
        assertEquals(1, texts(root).count { it == "Reply from me" })

        p.api.sendMessage(chatId, "Live one")
        waitFor { texts(root).contains("Live one") }
        find(root, "←").performClick()
        // Back on the list, the chat row shows the latest message that arrived while the chat was
        // open.
        waitFor { texts(root).contains("Live one") }
        // Setting the search text filters at once, so no wait is needed before the assert.
        find(root, Lang.t("search_chats")).text = "zz"
        assertTrue(texts(root).contains(Lang.t("no_chats_match")))
    }

    @Test
    fun contactsSearchAddFriendStartChatAndAnswerRequests() {
        val me = signInMe(); val p = peer(); val q = peer()
        launch()
        find(root, Lang.t("tab_contacts")).performClick()
        assertTrue(texts(root).contains(Lang.t("people_you_chat")))
        // A single character only prompts for more input rather than searching.
        find(root, Lang.t("search_people")).text = "u"
        assertTrue(texts(root).contains(Lang.t("type_to_search")))
        find(root, Lang.t("search_people")).text = "nobody_here"
        waitFor { texts(root).contains(Lang.t("no_users_found")) }
        find(root, Lang.t("search_people")).text = p.user.getString("username")
        waitFor { texts(root).contains(p.name) }
        find(root, Lang.t("soc_add_friend")).performClick()
        waitFor { texts(root).contains(Lang.t("soc_request_sent")) }
        // The friend request reached the server: the first incoming request on p's side is from
        // this device's user.
        assertEquals(me.getString("id"), p.api.fetchFriendRequests().getJSONArray("incoming").getJSONObject(0).getJSONObject("user").getString("id"))
        click(root, p.name)
        waitFor { allViews(root).any { it is EditText && it.hint == Lang.t("message_hint") } }
        // Opening a chat from search cached a chat whose second member is p.
        assertEquals(p.id, activity.store.srvChats().getJSONObject(0).getJSONArray("memberIds").getString(1))

        find(root, "←").performClick()
        find(root, Lang.t("tab_contacts")).performClick()
        find(root, Lang.t("soc_friend_requests")).performClick()
        // The outgoing request to p shows a cancel button, and no incoming requests exist yet.
        waitFor { texts(root).contains(Lang.t("soc_cancel_request")) }
        assertTrue(texts(root).contains(Lang.t("soc_no_requests_in")))
        // q keeps sending until the screen lists it; an ApiException from a repeated send is
        // ignored so the polling goes on. The row label is the name, two spaces, then @username.
        waitFor(timeoutMs = 15_000) {
            if (!texts(root).contains(q.name + "  @" + q.user.getString("username"))) {
                try { q.api.sendFriendRequest(me.getString("id")) } catch (_: ApiException) {}
            }
            texts(root).any { it.startsWith(q.name) }
        }
        find(root, Lang.t("soc_accept")).performClick()
        waitFor { texts(root).contains(Lang.t("soc_no_requests_in")) }
        // Accepting makes this device's user the first of q's friends on the server.
        assertEquals(me.getString("id"), q.api.fetchFriends().getJSONObject(0).getString("id"))
        find(root, Lang.t("soc_cancel_request")).performClick()
        waitFor { texts(root).contains(Lang.t("soc_no_requests_out")) }
        // Cancelling the outgoing request removes it from p's incoming list.
        assertEquals(0, p.api.fetchFriendRequests().getJSONArray("incoming").length())
    }

    @Test
    fun profileChangesTheUsernameWithTheLiveCheckAndCooldown() {
        val me = signInMe(); val p = peer()
        launch()
        find(root, Lang.t("tab_profile")).performClick()
        assertTrue(texts(root).contains("@" + me.getString("username")))
        find(root, Lang.t("ver_change_username")).performClick()
        val input = field(Lang.t("username_hint"))
        // Each pair is an input and the live-check message it must produce: the peer's username is
        // taken, the own username with "@" counts as unchanged, and "9lives" is rejected as
        // invalid.
        for ((text, expected) in listOf(p.user.getString("username") to Lang.t("ver_username_taken"),
                "@" + me.getString("username") to Lang.t("ver_username_same"), "9lives" to Lang.t("ver_username_invalid"))) {
            input.setText(text)
            waitFor { texts(root).contains(expected) }
        }
        // A new name: "n" plus 9 hex characters, 10 characters in all, starting with a letter.
        val fresh = "n" + UUID.randomUUID().toString().replace("-", "").take(9)
        input.setText(fresh)
        waitFor { texts(root).contains("✓ " + Lang.t("ver_username_available")) }
        find(root, Lang.t("save")).performClick()
        waitFor { texts(root).contains("✓ " + Lang.t("ver_username_changed")) }
        // The server, read through the device's own tokens, now holds the new username.
        assertEquals(fresh, ApiClient(url, TokenVault(app)).me().getJSONObject("user").getString("username"))
        // A second change right after the first is refused with the cooldown message, which is
        // matched by its prefix because the text after it varies.
        input.setText(fresh + "x")
        find(root, Lang.t("save")).performClick()
        waitFor { texts(root).any { it.startsWith(Lang.t("ver_username_cooldown")) } }
    }
}
