/*
 * Runs ApiClient and Realtime against a stub server whose URL StubServer supplies, optionally as a
 * named variant with settings such as ACCESS_TTL_S. Each user gets its own TokenVault through a
 * UserContext keyed by a random name, so sessions of different users never share stored tokens.
 * The tests cover token refresh and expiry, chat reuse and cursor paging, media transfer, friend
 * requests and follows, admin review of verification and institutions, and live delivery over
 * Realtime.
 */
package app.orbital.messenger

import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first commit's ApiClient and Realtime against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val url = StubServer.url()

    private class User(val api: ApiClient, val id: String, val username: String)

    /** A fresh user with a vault of its own. */
    private fun user(base: String = url, vault: TokenVault = TokenVault(UserContext(ctx, UUID.randomUUID().toString()))): User {
        // The ApiClient reads its tokens from the same vault, so the calls made through it run as
        // this user.
        val u = registerUser(base, vault)
        return User(ApiClient(base, vault), u.getString("id"), u.getString("username"))
    }

    private fun expectError(code: String, call: () -> Unit) {
        // fail() throws an AssertionError, which this catch does not take, so a call that returns
        // normally still fails the test; a wrong code fails at assertEquals.
        try { call(); fail("expected $code") } catch (e: ApiException) { assertEquals(code, e.code) }
    }

    @Test
    fun signUpLogInAndSilentRefreshThenRejectedRefreshEndsTheSession() {
        // This variant's access tokens last two seconds.
        val shortUrl = StubServer.url("short-lived", "ACCESS_TTL_S" to "2")
        val vault = TokenVault(UserContext(ctx, "short"))
        val u = user(shortUrl, vault)
        // An ApiClient built without a vault is enough to try logging in.
        expectError("INVALID_CREDENTIALS") { ApiClient(shortUrl).login(u.username, "wrong") }
        // The username is also accepted with a leading "@".
        assertTrue(ApiClient(shortUrl).login("@" + u.username, "Secret#123").has("accessToken"))

        val firstAccess = vault.accessToken(); val firstRefresh = vault.refreshToken()
        // After 2.1 s the access token has expired, so me() must refresh without an error, and
        // both tokens in the vault change.
        Thread.sleep(2100)
        assertEquals(u.username, u.api.me().getJSONObject("user").getString("username"))
        assertNotEquals(firstAccess, vault.accessToken())
        assertNotEquals(firstRefresh, vault.refreshToken())

        // With a bad refresh token, the refresh after expiry is refused and surfaces as
        // SESSION_EXPIRED; a client with no tokens at all gets UNAUTHORIZED.
        vault.save(vault.accessToken(), "not-a-refresh-token")
        Thread.sleep(2100)
        expectError("SESSION_EXPIRED") { u.api.me() }
        expectError("UNAUTHORIZED") { ApiClient(shortUrl).me() }

        // A server that refuses every access token, even a just-refreshed one: one retry, then its 401.
        val refusing = user(StubServer.url("refusing", "ACCESS_TTL_S" to "0"))
        expectError("UNAUTHORIZED") { refusing.api.me() }
        expectError("UNAUTHORIZED") { refusing.api.fetchChats() }
    }

    @Test
    fun chatsAreReusedAndMessagesPageByCursor() {
        val a = user(); val b = user()
        val chat = a.api.createChat("personal", null, listOf(b.id))
        // Asking for the same personal chat from the other side returns the same id.
        assertEquals(chat.getString("id"), b.api.createChat("personal", null, listOf(a.id)).getString("id"))
        for (i in 1..5) a.api.sendMessage(chat.getString("id"), "m$i")
        // Pages run newest first with each page in ascending order: limit 2 gives m4, m5, then m2,
        // m3 via the cursor, then only m1 with a null nextCursor.
        val first = b.api.fetchMessages(chat.getString("id"), limit = 2)
        assertEquals(listOf("m4", "m5"), (0..1).map { first.getJSONArray("messages").getJSONObject(it).getString("body") })
        val second = b.api.fetchMessages(chat.getString("id"), limit = 2, cursor = first.getString("nextCursor"))
        assertEquals(listOf("m2", "m3"), (0..1).map { second.getJSONArray("messages").getJSONObject(it).getString("body") })
        val last = b.api.fetchMessages(chat.getString("id"), limit = 2, cursor = second.getString("nextCursor"))
        assertTrue(last.isNull("nextCursor"))
        // The chat list shows the newest message, m5, as lastMessage.
        val listed = b.api.fetchChats().getJSONObject(0)
        assertEquals("m5", listed.getJSONObject("lastMessage").getString("body"))
        // A user outside the chat gets CHAT_NOT_FOUND.
        expectError("CHAT_NOT_FOUND") { user().api.fetchMessages(chat.getString("id")) }
    }

    @Test
    fun mediaUploadThenDownload() {
        val a = user()
        val src = File(ctx.cacheDir, "photo.bin").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
        val media = a.api.uploadMedia(src, "application/octet-stream")
        // The server reports the uploaded size, all 70,000 bytes.
        assertEquals(70_000, media.getInt("size"))
        val dest = File(ctx.cacheDir, "down/photo.bin")
        assertTrue(a.api.downloadMedia(media.getString("id"), dest))
        assertArrayEquals(src.readBytes(), dest.readBytes())
        // An unknown id, a client with no session and a server refusing every token all return
        // false rather than throwing.
        assertFalse(a.api.downloadMedia("unknown", File(ctx.cacheDir, "none")))
        assertFalse(ApiClient(url).downloadMedia(media.getString("id"), File(ctx.cacheDir, "anon")))
        assertFalse(user(StubServer.url("refusing", "ACCESS_TTL_S" to "0")).api.downloadMedia(media.getString("id"), File(ctx.cacheDir, "refused")))
    }

    @Test
    fun friendRequestIsAcceptedAndTheSocialGraphFollows() {
        val a = user(); val b = user()
        a.api.sendFriendRequest(b.id)
        // While a request is pending, one in the opposite direction is refused.
        expectError("REQUEST_EXISTS") { b.api.sendFriendRequest(a.id) }
        val incoming = b.api.fetchFriendRequests().getJSONArray("incoming").getJSONObject(0)
        assertEquals(a.id, incoming.getJSONObject("user").getString("id"))
        assertEquals(b.id, a.api.fetchFriendRequests().getJSONArray("outgoing").getJSONObject(0).getJSONObject("user").getString("id"))
        // The sender cannot accept their own request; only the receiver can.
        expectError("REQUEST_NOT_FOUND") { a.api.acceptFriendRequest(incoming.getString("id")) }
        b.api.acceptFriendRequest(incoming.getString("id"))
        assertEquals(b.id, a.api.fetchFriends().getJSONObject(0).getString("id"))
        a.api.followUser(b.id)
        assertEquals(a.id, b.api.userFollowers(b.id).getJSONObject(0).getString("id"))
        val social = a.api.userSocial(b.id)
        assertTrue(social.getBoolean("isFriend") && social.getBoolean("isFollowing"))
        a.api.unfriend(b.id)
        // Unfriending by one side empties the other side's friend list too.
        assertEquals(0, b.api.fetchFriends().length())
    }

    @Test
    fun verificationAndInstitutionGoThroughTheAdmin() {
        val base = StubServer.url("admin")
        // The test relies on the first user registered on this variant being the admin, who can
        // list applications.
        val admin = user(base); val u = user(base)
        assertTrue(u.api.verificationEligibility().getBoolean("eligible"))
        val app = u.api.applyVerification("creator", "I make things").getJSONObject("application")
        expectError("ALREADY_PENDING") { u.api.applyVerification("creator", "again") }
        expectError("FORBIDDEN") { u.api.adminVerificationApplications() }
        // The new pending application must appear in the admin's list.
        if (admin.api.adminVerificationApplications().let { a -> (0 until a.length()).none { a.getJSONObject(it).getString("id") == app.getString("id") } }) {
            fail("pending application not listed for the admin")
        }
        admin.api.adminReviewVerification(app.getString("id"), "approve")
        assertTrue(u.api.verificationMine().getBoolean("verified"))

        // "none" is not an uploaded document, so the application is refused.
        expectError("DOCUMENT_REQUIRED") { u.api.applyInstitution("Uni", "university", "JO", "Amman", "reg@uni.edu", "L-1", "none") }
        val doc = u.api.uploadMedia(File(ctx.cacheDir, "license.pdf").apply { writeText("%PDF-1.4") }, "application/pdf")
        val inst = u.api.applyInstitution("Uni", "university", "JO", "Amman", "reg@uni.edu", "L-1", doc.getString("id")).getJSONObject("institution")
        admin.api.adminReviewInstitution(inst.getString("id"), "reject")
        assertEquals("rejected", u.api.myInstitution().getJSONObject("institution").getString("status"))
        // Subscribing fails on this stub, and the status reads "unpaid".
        expectError("BILLING_NOT_CONFIGURED") { u.api.billingSubscribe("pro", "monthly") }
        assertEquals("unpaid", u.api.billingStatus().getString("status"))
    }

    @Test
    fun realtimeDeliversNewMessagesToTheOtherMember() {
        val a = user(); val vaultB = TokenVault(UserContext(ctx, "b")); val b = user(vault = vaultB)
        // B's access token is read once and handed to Realtime as a fixed supplier.
        val token = vaultB.accessToken()
        val chat = a.api.createChat("personal", null, listOf(b.id))
        val ready = CountDownLatch(1); val got = CountDownLatch(1); var body = ""
        // Events arrive by name: "ready" once connected, "message.new" with the message data.
        val rt = Realtime(url, { token }) { name, data ->
            if (name == "ready") ready.countDown()
            if (name == "message.new") { body = data.getString("body"); got.countDown() }
        }
        val stranger = CountDownLatch(1)
        // A connection with an invalid token must never report "ready" within a second.
        val bad = Realtime(url, { "not-a-token" }) { name, _ -> if (name == "ready") stranger.countDown() }
        rt.connect(); bad.connect()
        try {
            assertTrue(ready.await(10, TimeUnit.SECONDS))
            a.api.sendMessage(chat.getString("id"), "live hello")
            assertTrue(got.await(10, TimeUnit.SECONDS))
            assertEquals("live hello", body)
            // Both connections are closed in the finally block even when an assertion fails.
            assertFalse(stranger.await(1, TimeUnit.SECONDS))
        } finally { rt.disconnect(); bad.disconnect() }
    }
}
