/*
 * Keeps the app's local data in one SharedPreferences file: accounts and the signed-in session,
 * local and server-synced chats and messages, cached server users, statuses, a call log, folders
 * and plan state. Each list is a JSON array string that is parsed fresh on every read and
 * rewritten whole on every change, so objects handed out are detached and changes persist only
 * when passed back to a save, add or upsert method. Accounts are created by register or
 * signInWithGoogle, found by login or accountByIdentifier, and tied to the session by setSession,
 * which me() resolves. Demo seeding and its later purge are each guarded by a boolean flag so they
 * run once.
 */
package app.orbital.messenger

import android.content.Context
import java.security.MessageDigest
import java.util.Calendar
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store backed by SharedPreferences ("orbital_store"). Lists are kept
 * whole as JSON array strings under fixed keys, read-modify-write.
 */
class Store(ctx: Context) {
    /**
     * MODE_PRIVATE limits the file to this app; every Store instance built on the same context
     * reads and writes the same data.
     */
    private val prefs = ctx.getSharedPreferences("orbital_store", Context.MODE_PRIVATE)

    // --- generic JSON array helpers (read-modify-write whole array) ---
    fun getArr(key: String): JSONArray =
        try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (e: Exception) { JSONArray() }

    /**
     * apply() writes to disk in the background, but later reads through prefs see the new value at
     * once, so a read right after a put gets the updated array.
     */
    fun putArr(key: String, arr: JSONArray) = prefs.edit().putString(key, arr.toString()).apply()

    /**
     * The elvis fallback matters only if a null was stored; a missing key already yields def.
     */
    fun getStr(key: String, def: String = ""): String = prefs.getString(key, def) ?: def
    fun putStr(key: String, v: String) = prefs.edit().putString(key, v).apply()

    fun getBool(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)
    fun putBool(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()

    // --- accounts ---
    fun hash(salt: String, pw: String): String {
        // PBKDF2-HMAC-SHA256 with 600,000 rounds, so a leaked hash is slow to brute-force. Output
        // is 64 lowercase hex characters.
        val spec = PBEKeySpec(pw.toCharArray(), salt.toByteArray(), 600_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.joinToString("") { "%02x".format(it) }
    }

    /** The single SHA-256 round of salt + password that accounts saved before [hash] were hashed with. */
    private fun legacyHash(salt: String, pw: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }

    fun normUsername(u: String): String = u.trim().removePrefix("@").lowercase()
    /**
     * Checks every account, not only the signed-in one; exceptEmail skips the row whose email
     * equals its lowercase form, so an account keeping its own name is not reported as taken.
     */
    fun usernameTaken(username: String, exceptEmail: String = ""): Boolean {
        val u = normUsername(username)
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            if (a.getString("email") == exceptEmail.lowercase()) continue
            if (normUsername(a.optString("username", "")) == u) return true
        }
        return false
    }

    /** Register a new local account. Returns null on success, else an error message. */
    fun register(name: String, username: String, email: String, pw: String): String? {
        // Emails are stored lowercase, so lowercasing the input makes the duplicate check
        // case-insensitive.
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).getString("email") == email.lowercase()) return "Email already registered"
        }
        if (usernameTaken(username)) return "Username @${normUsername(username)} is already taken"
        // A UUID string begins with 8 hex digits and a dash, so the 12-character salt is 8 hex
        // digits, a dash and 3 more hex digits, unique per account.
        val salt = UUID.randomUUID().toString().take(12)
        val acct = JSONObject()
            .put("name", name)
            .put("email", email.lowercase())
            .put("username", "@" + normUsername(username))
            .put("usernameChosen", true)
            .put("salt", salt)
            .put("hash", hash(salt, pw))
        // The new row is appended to the freshly read array and the whole list is written back;
        // null signals success to the caller.
        arr.put(acct); putArr("accounts", arr); return null
    }

    /** login accepts email OR @username. Returns account object or null. */
    fun login(identifier: String, pw: String): JSONObject? {
        // One lowercased identifier is tried both as an email and, after normUsername, as a
        // username, so "@Bob" and "bob" reach the same account.
        val id = identifier.trim().lowercase()
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // A matching row whose password fails does not end the search; the loop moves on and
            // returns null only after every row is checked.
            if (a.getString("email") == id || normUsername(a.optString("username", "")) == normUsername(id)) {
                // Accounts with an empty hash, such as those created by signInWithGoogle, can
                // never pass a password login. Accounts saved before key stretching still log in.
                if (a.optString("hash", "").isNotEmpty() && a.getString("hash") in listOf(hash(a.getString("salt"), pw), legacyHash(a.getString("salt"), pw))) return a
            }
        }
        return null
    }

    /**
     * Same matching as login but with no password check, so it suits lookups such as resolving a
     * recipient, not authentication.
     */
    fun accountByIdentifier(identifier: String): JSONObject? {
        val id = identifier.trim().lowercase()
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            if (a.getString("email") == id) return a
            if (normUsername(a.optString("username", "")) == normUsername(id)) return a
        }
        return null
    }

    // --- Google ---

    /** Derive a valid username from an email local-part, guaranteed unique. */
    fun deriveUsername(email: String): String {
        val local = email.substringBefore("@").lowercase()
        // Characters other than letters, digits and underscore become underscores: "j.doe" becomes
        // "j_doe".
        var base = local.map { if (it.isLetterOrDigit() || it == '_') it else '_' }.joinToString("")
        // Forces a leading letter, for example "42" becomes "u42" and an empty local part becomes
        // "u".
        if (base.isEmpty() || !base.first().isLetter()) base = "u$base"
        // Pads short names up to 5 characters: "u42" becomes "u42__".
        while (base.length < 5) base += "_"      // 5-32 chars
        if (base.length > 32) base = base.substring(0, 32)
        var candidate = base; var n = 2
        // Tries suffixes _2, _3 and so on until a free name is found; each candidate is rebuilt
        // from base, so "j_doe" is followed by "j_doe_2", then "j_doe_3".
        while (usernameTaken(candidate)) {
            val suffix = "_$n"                    // keep within 32-char limit
            // Trims base to leave room for the suffix, so a 32-character base with "_2" keeps its
            // first 30 characters and stays at 32.
            candidate = base.substring(0, minOf(base.length, 32 - suffix.length)) + suffix
            n++
        }
        return candidate
    }

    /**
     * Find an account by email, or create a new one. Returns the account.
     */
    fun signInWithGoogle(name: String, email: String, photoUrl: String): JSONObject {
        // Accounts are matched on lowercased email only; the Google name and photo never decide
        // which row is used.
        val e = email.lowercase()
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            if (a.optString("email", "") == e) {
                // An existing account is linked and enriched without overwriting: the photo
                // changes only when a new one is given, and the name only fills in a blank one.
                a.put("googleLinked", true)
                if (photoUrl.isNotEmpty()) a.put("photoUrl", photoUrl)
                if (a.optString("name", "").isBlank() && name.isNotBlank()) a.put("name", name)
                // The edited row lives inside arr, so writing arr back persists the change before
                // the same object is returned.
                putArr("accounts", arr); return a
            }
        }
        // A new account gets a unique username derived from its email, and its display name falls
        // back to that username when the given name is blank.
        val uname = deriveUsername(e)
        val acct = JSONObject()
            .put("name", name.ifBlank { uname })
            .put("email", e)
            .put("username", "@$uname")
            .put("usernameChosen", true)
            .put("googleLinked", true)
            .put("photoUrl", photoUrl)
            .put("salt", "")
            .put("hash", "")   // no local password
        arr.put(acct); putArr("accounts", arr)
        return acct
    }

    /** Set/change the public @username for an account. null on success, else error. */
    fun setUsername(email: String, username: String): String? {
        // The uniqueness check runs first and excludes the account's own email, so re-saving the
        // current username succeeds.
        if (usernameTaken(username, exceptEmail = email)) return "Username @${normUsername(username)} is already taken"
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            // A missing email falls through to "Account not found" with nothing written.
            if (a.getString("email") == email.lowercase()) {
                a.put("username", "@" + normUsername(username)); a.put("usernameChosen", true)
                putArr("accounts", arr); return null
            }
        }
        return "Account not found"
    }

    /**
     * The session is just the signed-in email; the empty default means nobody is signed in.
     */
    fun sessionEmail(): String = getStr("session")
    fun setSession(email: String) = putStr("session", email)

    /**
     * Returns null when nobody is signed in or when the session email no longer matches any
     * account row.
     */
    fun me(): JSONObject? {
        val e = sessionEmail(); if (e.isEmpty()) return null
        val arr = getArr("accounts")
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("email") == e) return arr.getJSONObject(i)
        return null
    }

    // --- chats ---
    fun chats(): JSONArray = getArr("chats")
    /**
     * Returns the first chat with that id, or null; edits to it persist only through saveChat.
     */
    fun chat(id: String): JSONObject? {
        val arr = chats()
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == id) return arr.getJSONObject(i)
        return null
    }
    /**
     * Replaces rows by id in place and keeps their order; if no row has that id, the list is
     * rewritten unchanged and the object is not added.
     */
    fun saveChat(updated: JSONObject) {
        val arr = chats(); val out = JSONArray()
        for (i in 0 until arr.length()) out.put(if (arr.getJSONObject(i).getString("id") == updated.getString("id")) updated else arr.getJSONObject(i))
        putArr("chats", out)
    }
    fun addChat(o: JSONObject) { val arr = chats(); arr.put(o); putArr("chats", arr) }

    // --- messages ---
    fun messages(chatId: String): MutableList<JSONObject> {
        // All local messages share one array, so each call parses every chat's messages and
        // filters by chatId.
        val arr = getArr("messages"); val list = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { if (it.getString("chatId") == chatId) list.add(it) }
        // Oldest first by ts; the returned list is a new copy, so sorting or removing from it does
        // not touch storage.
        return list.sortedBy { it.getLong("ts") }.toMutableList()
    }
    fun addMessage(o: JSONObject) { val arr = getArr("messages"); arr.put(o); putArr("messages", arr) }
    fun messageById(id: String): JSONObject? {
        val arr = getArr("messages")
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == id) return arr.getJSONObject(i)
        return null
    }
    fun saveMessage(updated: JSONObject) {
        val arr = getArr("messages"); val out = JSONArray()
        for (i in 0 until arr.length()) out.put(if (arr.getJSONObject(i).getString("id") == updated.getString("id")) updated else arr.getJSONObject(i))
        putArr("messages", out)
    }

    fun deleteMessage(id: String) {
        val arr = getArr("messages"); val out = JSONArray()
        // Keeps every row except those with the given id.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") != id) out.put(arr.getJSONObject(i))
        putArr("messages", out)
    }

    // --- contacts ---
    fun contacts(): JSONArray = getArr("contacts")

    // ───────────────────────────────────────────────────────────────
    //  Server-backed chats & messages
    // ───────────────────────────────────────────────────────────────

    fun srvChats(): JSONArray = getArr("srv_chats")
    fun putSrvChats(a: JSONArray) = putArr("srv_chats", a)
    fun srvChat(id: String): JSONObject? {
        val arr = srvChats()
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == id) return arr.getJSONObject(i)
        return null
    }
    /**
     * Replaces a chat with the same id where it stands, or appends it when none matches, so
     * repeated syncs never duplicate a chat.
     */
    fun upsertSrvChat(updated: JSONObject) {
        val arr = srvChats(); val out = JSONArray(); var found = false
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("id") == updated.getString("id")) { out.put(updated); found = true } else out.put(o)
        }
        if (!found) out.put(updated)
        putSrvChats(out)
    }

    fun srvMessages(chatId: String): MutableList<JSONObject> {
        val arr = getArr("srv_messages"); val list = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { if (it.getString("chatId") == chatId) list.add(it) }
        // Ordered by server seq first, ts second; rows without seq count as 0, so they sort ahead
        // of rows with positive seq, and equal seq values fall back to time.
        return list.sortedWith(compareBy({ it.optInt("seq", 0) }, { it.getLong("ts") })).toMutableList()
    }
    /**
     * Replaces one chat's server messages as a set: rows of other chats keep their order and the
     * given list is appended after them.
     */
    fun putSrvMessages(chatId: String, msgs: List<JSONObject>) {
        val arr = getArr("srv_messages"); val out = JSONArray()
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("chatId") != chatId) out.put(arr.getJSONObject(i))
        for (m in msgs) out.put(m)
        putArr("srv_messages", out)
    }
    fun addSrvMessage(o: JSONObject) {
        val arr = getArr("srv_messages")
        // A message whose id is already stored is ignored, so the same server message delivered
        // twice is kept once.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).getString("id") == o.getString("id")) return // dedupe
        arr.put(o); putArr("srv_messages", arr)
    }
    /** Replace ONLY the server row matching this message id, leave all other
     *  messages intact. */
    fun saveSrvMessage(updated: JSONObject) {
        // A message whose id is not already stored is dropped, not added; new messages go through
        // addSrvMessage.
        val arr = getArr("srv_messages"); val out = JSONArray()
        for (i in 0 until arr.length()) out.put(
            if (arr.getJSONObject(i).getString("id") == updated.getString("id")) updated else arr.getJSONObject(i)
        )
        putArr("srv_messages", out)
    }

    /**
     * Cached server user by id, from the `srv_users` map.
     */
    fun srvUser(id: String): JSONObject? {
        // Users are cached as one JSON object keyed by user id, not an array; a value that fails
        // to parse reads as an empty map.
        val map = try { JSONObject(getStr("srv_users", "{}")) } catch (e: Exception) { JSONObject() }
        return if (map.has(id)) map.getJSONObject(id) else null
    }
    fun cacheSrvUser(u: JSONObject) {
        val map = try { JSONObject(getStr("srv_users", "{}")) } catch (e: Exception) { JSONObject() }
        // Putting under the same id replaces the earlier cached copy, so the cache holds the
        // latest version of each user.
        map.put(u.getString("id"), u)
        putStr("srv_users", map.toString())
    }

    /** A snapshot of the cached server users. */
    fun srvUsers(): List<JSONObject> {
        val map = try { JSONObject(getStr("srv_users", "{}")) } catch (e: Exception) { JSONObject() }
        val out = ArrayList<JSONObject>()
        val keys = map.keys()
        // optJSONObject skips any entry whose value is not a JSON object.
        while (keys.hasNext()) map.optJSONObject(keys.next())?.let { out.add(it) }
        return out
    }

    /** Erase all server-synced chats/messages/users. */
    fun clearServerData() {
        putArr("srv_chats", JSONArray()); putArr("srv_messages", JSONArray())
        // Also resets the stored server user id and file size limit strings along with the cached
        // lists.
        putStr("srv_users", "{}"); putStr("srv_user_id", ""); putStr("srv_file_max_mb", "")
    }

    // --- statuses (kept for 24 hours) ---
    fun statuses(): MutableList<JSONObject> {
        // The window is 24 hours measured back from the device clock at the moment of reading.
        val cutoff = System.currentTimeMillis() - 24*60*60*1000L
        val arr = getArr("statuses"); val kept = ArrayList<JSONObject>(); var pruned = false
        for (i in 0 until arr.length()) { val s = arr.getJSONObject(i); if (s.getLong("ts") > cutoff) kept.add(s) else pruned = true }
        // Storage is rewritten only when something expired, so plain reads with nothing to prune
        // do not write.
        if (pruned) { val out = JSONArray(); kept.forEach { out.put(it) }; putArr("statuses", out) }
        return kept.sortedBy { it.getLong("ts") }.toMutableList()
    }
    /**
     * Goes through statuses(), so expired entries are pruned before the new one is appended.
     */
    fun addStatus(o: JSONObject) { val arr = statuses(); val out = JSONArray(); arr.forEach { out.put(it) }; out.put(o); putArr("statuses", out) }
    /**
     * Only statuses still within the 24-hour window can be updated; an expired or unknown id
     * leaves the list unchanged apart from pruning.
     */
    fun saveStatus(updated: JSONObject) { val arr = statuses(); val out = JSONArray(); arr.forEach { out.put(if (it.getString("id") == updated.getString("id")) updated else it) }; putArr("statuses", out) }

    /** Number of own statuses posted today, keyed by local midnight. */
    fun myStatusesToday(): Int {
        // The key suffix is the epoch milliseconds of today's local midnight, so the count starts
        // at 0 on each new calendar day.
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        return prefs.getInt("my_status_day_$day", 0)
    }
    fun bumpMyStatusCount() {
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Reads the current count and writes it back plus one; the first post of a day stores 1.
        prefs.edit().putInt("my_status_day_$day", prefs.getInt("my_status_day_$day", 0) + 1).apply()
    }

    // --- call log (last 50) ---
    fun callLog(): JSONArray = getArr("call_log")
    fun addCallLog(entry: JSONObject) {
        // Newest entry first: the new one goes at index 0 and at most 49 older entries follow, so
        // the log holds at most 50.
        val out = JSONArray(); out.put(entry); val arr = getArr("call_log")
        for (i in 0 until minOf(arr.length(), 49)) out.put(arr.getJSONObject(i))
        putArr("call_log", out)
    }

    // --- folders ---
    fun folders(): JSONArray = getArr("folders")
    fun addFolder(o: JSONObject) { val arr = folders(); arr.put(o); putArr("folders", arr) }

    // --- seed demo data on first open, so things aren't empty ---
    fun seedIfNeeded() {
        // The flag is written only after all seed data, so an interrupted seed runs again on the
        // next call.
        if (getBool("seeded_v1", false)) return
        val contacts = JSONArray()
        fun contact(id: String, name: String, uname: String) {
            contacts.put(JSONObject().put("id", id).put("name", name).put("username", uname))
        }
        contact("c1", "Layla Haddad", "@layla"); contact("c2", "Omar Nasser", "@omar")
        contact("c3", "Sara Khoury", "@sara");   contact("c4", "Karim Aziz", "@karim")
        // Replaces the whole contacts array instead of merging with existing rows.
        putArr("contacts", contacts)

        val now = System.currentTimeMillis()
        val chats = JSONArray()
        // members holds comma-separated contact ids; timerSec 0 starts every chat with no
        // self-destruct timer.
        fun chat(id: String, title: String, type: String, members: String, pinned: Boolean) =
            chats.put(JSONObject().put("id", id).put("title", title).put("type", type)
                .put("members", members).put("pinnedChat", pinned).put("timerSec", 0))
        chat("saved", "Saved Messages", "saved", "", true)
        chat("ch_layla", "Layla Haddad", "personal", "c1", true)
        chat("ch_omar", "Omar Nasser", "personal", "c2", false)
        chat("ch_group", "Weekend Hikers (demo group)", "group", "c1,c2,c3", false)
        chat("ch_channel", "Orbital Announcements (demo channel)", "channel", "", false)
        chat("ch_secret", "Layla — Secret", "secret", "c1", false)
        putArr("chats", chats)

        val msgs = JSONArray()
        // ts is set minAgo minutes before now, for example 90 gives now minus 5,400,000 ms, so the
        // seed messages sort in a fixed order.
        fun msg(chatId: String, sender: String, text: String, mine: Boolean, minAgo: Long) =
            msgs.put(JSONObject().put("id", UUID.randomUUID().toString())
                .put("chatId", chatId).put("sender", sender).put("text", text)
                .put("mine", mine).put("ts", now - minAgo * 60_000L)
                .put("reactions", JSONArray()).put("replyTo", "").put("pinned", false))
        msg("ch_layla", "Layla Haddad", "Welcome to Orbital demo data 👋 This chat is seeded so you can try replies, reactions and pinning.", false, 90)
        msg("ch_layla", "Layla Haddad", "Long-press any message to see the menu.", false, 88)
        msg("ch_omar", "Omar Nasser", "Demo contact here — send me a message and I'll auto-reply so you can test the flow.", false, 60)
        msg("ch_group", "Sara Khoury", "Demo group: everyone here is a sample contact.", false, 45)
        msg("ch_group", "Omar Nasser", "We meet Saturday 9am at the trailhead 🥾", false, 40)
        msg("ch_channel", "Orbital Announcements", "🚀 Orbital v0.1 demo channel. Broadcast-only: the composer is disabled for subscribers.", false, 30)
        msg("ch_channel", "Orbital Announcements", "Tip: open Settings to switch to the light theme.", false, 25)
        msg("ch_secret", "Layla Haddad", "This is a secret-chat demo. Pick a self-destruct timer above, then new messages vanish after they're opened.", false, 10)
        msg("saved", "Saved Messages", "Your personal cloud — notes to yourself live here.", true, 5)
        putArr("messages", msgs)

        putBool("seeded_v1", true)
    }

    // --- statuses seed (runs once, from the same demo contacts) ---
    fun seedStatusesIfNeeded() {
        // Has its own flag, separate from seeded_v1, so statuses are seeded even where chat
        // seeding already happened.
        if (getBool("seeded_statuses_v2", false)) return
        val now = System.currentTimeMillis()
        // Each status goes through addStatus, so it passes the 24-hour pruning; the oldest, at 300
        // minutes, is well inside the window.
        fun st(authorId: String, authorName: String, text: String, bg: Int, minAgo: Long) =
            addStatus(JSONObject().put("id", UUID.randomUUID().toString())
                .put("authorId", authorId).put("authorName", authorName).put("text", text)
                .put("bg", bg).put("ts", now - minAgo * 60_000L).put("seen", false).put("viewers", JSONArray()))
        st("c1", "Layla Haddad", "🚀 First status on Orbital! Loving the new orbit vibes ✨", 1, 50)
        st("c2", "Omar Nasser", "Trail day Saturday 🥾 who's in?", 3, 130)
        st("c3", "Sara Khoury", "Coffee first, then the world ☕🌙", 2, 300)
        putBool("seeded_statuses_v2", true)
    }

    // --- plan / subscription ---
    fun plan(): String = getStr("pro_plan", "free")
    fun planExpiry(): Long = prefs.getLong("pro_expiry", 0)
    /**
     * Pro needs both a plan other than "free" and an expiry still in the future; the expiry
     * defaults to 0, so a fresh install is not Pro.
     */
    fun isPro(): Boolean = plan() != "free" && planExpiry() > System.currentTimeMillis()

    /** Add `days` of Pro; stacking extends an active plan. */
    fun activatePro(kind: String, days: Int) {
        val now = System.currentTimeMillis()
        // Stacking starts from the later of now and the current expiry: with 3 days left, adding
        // 30 ends 33 days from now, while an expired plan restarts from now.
        val prior = maxOf(now, if (isPro()) planExpiry() else 0L)
        putStr("pro_plan", kind)
        // days is multiplied as Long, so large day counts do not overflow Int milliseconds.
        prefs.edit().putLong("pro_expiry", prior + days * 24L * 60 * 60 * 1000).apply()
    }
    /** Returns the plan currently held. */
    fun restorePlan(): String = plan()

    // --- migrate demo data ---
    // Removes, once, any records carrying the demo seed ids.
    fun purgeDemoDataIfNeeded() {
        // Runs once; later demo-like rows are left alone because the flag is already set.
        if (getBool("purged_demo_v1", false)) return
        val seedContactIds = setOf("c1", "c2", "c3", "c4")
        // "saved" is not in this set, so the Saved Messages chat and its messages survive the
        // purge.
        val seedChatIds = setOf("ch_layla", "ch_omar", "ch_group", "ch_channel", "ch_secret")

        fun filtered(key: String, field: String, ids: Set<String>): JSONArray {
            val arr = getArr(key); val out = JSONArray()
            // optString returns an empty string when the field is missing, which is not in the id
            // sets, so rows without the field are kept.
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { if (it.optString(field) !in ids) out.put(it) }
            return out
        }
        putArr("contacts", filtered("contacts", "id", seedContactIds))
        putArr("chats", filtered("chats", "id", seedChatIds))
        putArr("messages", filtered("messages", "chatId", seedChatIds))
        // Statuses are matched by author, so any status posted by a seed contact id is removed.
        putArr("statuses", filtered("statuses", "authorId", seedContactIds))
        putBool("purged_demo_v1", true)
    }
}
