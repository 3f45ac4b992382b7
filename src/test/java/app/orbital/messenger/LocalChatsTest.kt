/*
 * Exercises the signed-in main screen in local mode through Robolectric, starting each test with
 * one registered account already in session so the activity opens on its chats with the store's
 * demo chats, contacts and stories. Helpers find the chat list as the last child of the layout
 * holding the stories row, reduce its texts to chat titles, type into the composer, and long-press
 * a message to pick an item from its menu dialog. Each test checks both the store and the screen:
 * list order and search, sending, replying, reacting, pinning and deleting, the channel view,
 * stories, contacts and the call log.
 */
package app.orbital.messenger

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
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
import org.robolectric.shadows.ShadowAlertDialog

/** Local mode: the chat list, a chat, stories, contacts and the call log, driven through the screen. */
@RunWith(RobolectricTestRunner::class)
class LocalChatsTest {
    private lateinit var activity: MainActivity
    private val root: View get() = activity.findViewById<View>(android.R.id.content)!!

    @Before
    fun start() {
        Lang.code = "en"
        // The store is written through the application context before buildActivity, so the
        // activity sees the session as soon as it starts.
        val store = Store(RuntimeEnvironment.getApplication())
        store.register("Jane Doe", "jane_doe", "jane@example.com", "Secret#123")
        store.setSession("jane@example.com")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The chat list, below the stories row and the search field. */
    private fun list(): View = (allViews(root).filterIsInstance<android.widget.HorizontalScrollView>().first().parent as LinearLayout).let { it.getChildAt(it.childCount - 1) }

    /**
     * Keeps only texts equal to a stored chat title, with or without the "📌 " prefix shown on
     * pinned chats, so previews and other texts drop out.
     */
    private fun chatTitles() = texts(list()).filter { t -> activity.store.chats().let { a -> (0 until a.length()).any { "📌 " + a.getJSONObject(it).getString("title") == t || a.getJSONObject(it).getString("title") == t } } }

    private fun send(text: String) {
        // The composer is found by its hint and the send button by its arrow text.
        allViews(root).filterIsInstance<EditText>().first { it.hint == Lang.t("message_hint") }.setText(text)
        find(root, "➤").performClick()
    }

    private fun longPress(text: String, item: Int) {
        (find(root, text).parent as View).performLongClick()
        // Menu items used below by index: 0 reply, 1 react, 2 pin toggle, 3 delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun chatListPutsPinnedFirstThenNewestAndFiltersAsTyped() {
        // The two pinned chats come first, then the others.
        assertEquals(listOf("📌 Saved Messages", "📌 Layla Haddad", "Layla — Secret", "Orbital Announcements (demo channel)",
            "Weekend Hikers (demo group)", "Omar Nasser"), chatTitles())
        // A fresh message added straight to the store makes that chat the newest unpinned one.
        activity.store.addMessage(JSONObject().put("id", "m1").put("chatId", "ch_omar").put("sender", "Jane").put("text", "hi")
            .put("mine", true).put("ts", System.currentTimeMillis()))
        val search = find(root, Lang.t("search_chats"))
        search.text = "a"
        // With "a", the five matching titles are the two pinned chats, then this chat, which moved
        // above the secret chat it used to follow.
        assertEquals("Omar Nasser", chatTitles()[2])
        // A preview of one's own message is prefixed with the "you" label.
        assertTrue(texts(root).contains(Lang.t("you") + ": hi"))
        search.text = "omar"
        // Matching ignores case: "omar" finds the capitalized title.
        assertEquals(listOf("Omar Nasser"), chatTitles())
        search.text = "nobody"
        // No match shows a message instead of an empty list.
        assertTrue(texts(root).contains(Lang.t("no_chats_match")))
    }

    @Test
    fun chatSendsRepliesReactsPinsAndDeletes() {
        click(list(), "Omar Nasser")
        // Whitespace-only text is not sent; the count stays at the demo chat's single message.
        send("   ")
        assertEquals(1, activity.store.messages("ch_omar").size)
        send("Hello Omar")
        assertEquals("Hello Omar", activity.store.messages("ch_omar").last().getString("text"))
        assertTrue(texts(root).contains("Hello Omar"))

        val original = activity.store.messages("ch_omar").first()
        // Menu item 0 arms a reply to the first message, so the next send carries its id in
        // "replyTo" and shows a "↪ " quote.
        longPress(original.getString("text"), 0)
        send("Sure")
        val reply = activity.store.messages("ch_omar").last()
        assertEquals(original.getString("id"), reply.getString("replyTo"))
        assertTrue(texts(root).contains("↪ " + original.getString("text")))

        longPress("Sure", 1)
        // The emoji is looked up inside the picker dialog's own window, not the activity.
        find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "❤️").performClick()
        assertEquals("[\"❤️\"]", activity.store.messageById(reply.getString("id"))!!.getJSONArray("reactions").toString())
        longPress("Sure", 1)
        // Choosing the same emoji again removes it, so the array goes from one entry to none.
        find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "❤️").performClick()
        assertEquals(0, activity.store.messageById(reply.getString("id"))!!.getJSONArray("reactions").length())

        longPress("Hello Omar", 2)
        assertTrue(activity.store.messages("ch_omar").first { it.getString("text") == "Hello Omar" }.getBoolean("pinned"))
        // Pin is a toggle: the second pin turns it off.
        longPress("Hello Omar", 2)
        assertFalse(activity.store.messages("ch_omar").first { it.getString("text") == "Hello Omar" }.getBoolean("pinned"))
        // Delete removes the message from the store and from the screen.
        longPress("Hello Omar", 3)
        assertFalse(activity.store.messages("ch_omar").any { it.getString("text") == "Hello Omar" })
        assertFalse(texts(root).contains("Hello Omar"))
    }

    @Test
    fun channelShowsItsNoteInsteadOfTheComposer() {
        click(list(), "Orbital Announcements (demo channel)")
        assertTrue(texts(root).contains(Lang.t("channel_note")))
        // A channel shows no EditText at all, not just a disabled one.
        assertFalse(allViews(root).any { it is EditText })
    }

    @Test
    fun storiesAddAPostAndTheViewerMarksOthersSeen() {
        click(root, Lang.t("add_post"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("My first story")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Work queued by the positive button runs only once the main looper is idled, so the store
        // is checked after that.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, activity.store.myStatusesToday())
        assertTrue(activity.store.statuses().any { it.getString("authorId") == "jane@example.com" && it.getString("text") == "My first story" })

        click(root, "Sara Khoury")
        // The viewer is the grandparent of the view tagged "story_prev".
        val viewer = allViews(root).first { it.tag == "story_prev" }.parent.parent as FrameLayout
        assertTrue(texts(viewer).contains("Coffee first, then the world ☕🌙"))
        // "Next" on the only story closes the viewer; that status is marked seen and the signed-in
        // email is added to its viewers.
        allViews(viewer).first { it.tag == "story_next" }.performClick()
        assertFalse(allViews(root).contains(viewer))
        val sara = activity.store.statuses().first { it.getString("authorId") == "c3" }
        assertTrue(sara.getBoolean("seen"))
        assertEquals("jane@example.com", sara.getJSONArray("viewers").getString(0))
        val row = texts(allViews(root).filterIsInstance<android.widget.HorizontalScrollView>().first()).filter { it.length > 1 }
        // Texts of one character are dropped; the now-seen group lists last, in line with unseen
        // groups sorting first.
        assertEquals("Sara Khoury", row.last())

        click(root, "Jane Doe")
        val mine = allViews(root).first { it.tag == "story_prev" }
        // Going back from one's own first story closes the viewer without marking that status
        // seen.
        mine.performClick()
        assertFalse(activity.store.statuses().first { it.getString("authorId") == "jane@example.com" }.getBoolean("seen"))
        assertFalse(allViews(root).contains(mine))
    }

    @Test
    fun contactsSearchAndOpenOrAddThePersonalChat() {
        find(root, Lang.t("tab_contacts")).performClick()
        assertTrue(texts(root).contains(Lang.t("demo_contacts_note")))
        // The "@" query matches by username, leaving one of the two surnames checked.
        find(root, Lang.t("search_contacts")).text = "@kar"
        assertEquals(listOf("Karim Aziz"), texts(root).filter { it.endsWith("Aziz") || it.endsWith("Haddad") })
        click(root, "Karim Aziz")
        // The new personal chat stores its single member id as the plain string "c4".
        val chat = activity.store.chats().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("members") == "c4" }
        assertEquals("Karim Aziz", chat.getString("title"))
        assertTrue(texts(root).contains(Lang.t("no_messages_chat")))

        find(root, "←").performClick()
        find(root, Lang.t("tab_contacts")).performClick()
        click(root, "Layla Haddad")
        assertTrue(texts(root).contains("Long-press any message to see the menu."))
        // A contact that already has a personal chat reuses it: six demo chats plus the one added
        // above make 7.
        assertEquals(7, activity.store.chats().length())
    }

    @Test
    fun callsTabListsTheLogNewestFirst() {
        find(root, Lang.t("tab_calls")).performClick()
        assertTrue(texts(root).contains(Lang.t("calls_none")))
        // A decline broadcast for a push call logs an incoming voice call marked declined; with no
        // name it shows as "Orbital user".
        CallActionReceiver().onReceive(activity, android.content.Intent(PushCalls.ACTION_DECLINE_CALL).putExtra("push_call_id", "call1"))
        activity.store.addCallLog(JSONObject().put("name", "Omar Nasser").put("kind", "video").put("status", "answered").put("ts", System.currentTimeMillis()))
        find(root, Lang.t("tab_calls")).performClick()
        val t = texts(root)
        // The entry added second carries the current time and lists above the declined call.
        assertTrue(t.indexOf("Omar Nasser") < t.indexOf("Orbital user"))
        assertTrue(t.contains(Lang.t("call_incoming_video") + " · " + Lang.t("call_answered")))
        assertTrue(t.contains(Lang.t("call_incoming_voice") + " · " + Lang.t("call_declined")))
        assertTrue(t.contains(Lang.t("calls_soon")))
    }
}
