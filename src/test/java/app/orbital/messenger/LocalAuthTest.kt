/*
 * Drives MainActivity in local mode through Robolectric, filling the sign-up and log-in forms by
 * their localized labels and checking both the store and the texts on screen. Each test builds a
 * fresh activity with the language forced to English, so Lang.t lookups match what the screen
 * shows. The tests cover sign-up rules and the stored hash, log-in by email or username, Google
 * sign-in through the legacy result intent, and settings for theme, Pro themes and language.
 */
package app.orbital.messenger

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Local mode: sign-up, log-in, Google sign-in, settings and log-out, driven through the screen. */
@RunWith(RobolectricTestRunner::class)
class LocalAuthTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored value, so each lookup searches whatever the activity shows at that
     * moment.
     */
    private val root: View get() = activity.findViewById<View>(android.R.id.content)!!

    @Before
    fun start() {
        // Set before the activity is built so its first screen is in English; Lang.code outlives a
        // single test, which is why the Arabic test sets it back at its end.
        Lang.code = "en"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun fillRegister(name: String, user: String, email: String, pw: String) {
        find(root, Lang.t("full_name")).text = name
        find(root, Lang.t("username_hint")).text = user
        find(root, Lang.t("email")).text = email
        // The welcome screen holds two EditTexts with the password hint: index 0 belongs to the
        // sign-up form here, and logIn uses index 1.
        allViews(root).filterIsInstance<android.widget.EditText>().filter { it.hint == Lang.t("password") }[0].setText(pw)
        // Each call submits the form, so one test can try several refused forms in a row on the
        // same screen.
        find(root, Lang.t("create_account")).performClick()
    }

    /** One SHA-256 round of salt + password, as accounts were hashed before key stretching. */
    private fun oneRound(salt: String, pw: String) =
        java.security.MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun logIn(id: String, pw: String) {
        find(root, Lang.t("email_or_username")).text = id
        allViews(root).filterIsInstance<android.widget.EditText>().filter { it.hint == Lang.t("password") }[1].setText(pw)
        find(root, Lang.t("log_in")).performClick()
    }

    @Test
    fun createAccountChecksTheFormThenSignsIn() {
        // Empty name: the fill-all message. A refused form stays on screen, so the next
        // fillRegister finds the same fields.
        fillRegister("", "jane_doe", "jane@example.com", "Secret#123")
        assertTrue(texts(root).contains(Lang.t("edu_fill_all")))
        // A username starting with a digit fails the format rule.
        fillRegister("Jane", "1jane", "jane@example.com", "Secret#123")
        assertTrue(texts(root).contains("Username must start with a letter"))
        // An all-lowercase password is refused for lacking an uppercase letter.
        fillRegister("Jane", "jane_doe", "jane@example.com", "secret123")
        assertTrue(texts(root).contains("Password needs an uppercase letter"))
        // None of the three refused forms created a signed-in account.
        assertNull(activity.store.me())

        fillRegister("Jane", "jane_doe", "jane@example.com", "Secret#123")
        // Typed as jane_doe, the username is stored with a leading "@".
        assertEquals("@jane_doe", activity.store.me()!!.getString("username"))
        // The stored hash must differ from one SHA-256 round of the same salt and password.
        assertNotEquals(oneRound(activity.store.me()!!.getString("salt"), "Secret#123"), activity.store.me()!!.getString("hash"))
        assertTrue(texts(root).contains(Lang.t("tab_chats")))
    }

    @Test
    fun takenEmailOrUsernameIsRefusedAndTheLiveCheckSaysSo() {
        // Registered straight into the store with no session, so the sign-up screen stays up.
        activity.store.register("Jane", "jane_doe", "jane@example.com", "Secret#123")
        // Typed in mixed case; the live check reports the normalized "@jane_doe" as taken.
        find(root, Lang.t("username_hint")).text = "Jane_Doe"
        assertTrue(texts(root).contains("✗ @jane_doe is already taken"))
        find(root, Lang.t("username_hint")).text = "jim_doe"
        assertTrue(texts(root).contains("✓ @jim_doe is available"))
        // The email check ignores case: "JANE@…" matches the stored lowercase address.
        fillRegister("Other", "other_one", "JANE@example.com", "Secret#123")
        assertTrue(texts(root).contains("Email already registered"))
        fillRegister("Other", "jane_doe", "other@example.com", "Secret#123")
        assertTrue(texts(root).contains("Username @jane_doe is already taken"))
        // Both refused forms left no one signed in.
        assertNull(activity.store.me())
    }

    @Test
    fun logInWithEmailOrUsername() {
        activity.store.register("Jane", "jane_doe", "jane@example.com", "Secret#123")
        // A wrong password gets the generic message and no session.
        logIn("@jane_doe", "wrong")
        assertTrue(texts(root).contains("Wrong email/username or password"))
        assertNull(activity.store.me())
        logIn("@jane_doe", "Secret#123")
        // Logging in by username still records the account's email as the session.
        assertEquals("jane@example.com", activity.store.sessionEmail())
        find(root, Lang.t("tab_settings")).performClick()
        find(root, Lang.t("log_out")).performClick()
        // After log-out the session email is the empty string.
        assertEquals("", activity.store.sessionEmail())
        // A mixed-case email finds the lowercase account.
        logIn("Jane@Example.com", "Secret#123")
        assertEquals("jane@example.com", activity.store.sessionEmail())

        // Appends an account whose hash is a single round, written straight into the stored
        // accounts array; log-in must still accept it.
        activity.store.putArr("accounts", activity.store.getArr("accounts").put(org.json.JSONObject().put("name", "Old")
            .put("email", "old@example.com").put("username", "@old_user").put("salt", "s1").put("hash", oneRound("s1", "Secret#123"))))
        find(root, Lang.t("tab_settings")).performClick()
        find(root, Lang.t("log_out")).performClick()
        logIn("@old_user", "Secret#123")
        assertEquals("old@example.com", activity.store.sessionEmail())
    }

    /**
     * Clicks the Google button, waits until a result-returning activity has been started, checks
     * it carries the legacy request code, then feeds back RESULT_CANCELED for null data or
     * RESULT_OK with the given extras.
     */
    private fun googleResult(data: Intent?) {
        find(root, Lang.t("continue_google")).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AuthGoogleLegacy.REQUEST_CODE, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    @Test
    fun googleFallsBackToTheLegacyIntentWhoseResultSignsIn() {
        // A cancelled result creates nothing and leaves the welcome screen.
        googleResult(null)
        assertNull(activity.store.me())
        assertTrue(texts(root).contains(Lang.t("welcome")))

        // An email and name without "idToken" are refused with the no-services message.
        googleResult(Intent().putExtra("email", "ada@example.com").putExtra("displayName", "Ada"))
        assertTrue(texts(root).contains(AuthGoogle.MSG_NO_GOOGLE_SERVICES))
        assertNull(activity.store.me())

        // With a token the account is created: "Ada.L@…" becomes "@ada_l", lowercased with the dot
        // turned into an underscore.
        googleResult(Intent().putExtra("email", "Ada.L@example.com").putExtra("displayName", "Ada").putExtra("idToken", "tok"))
        assertEquals("@ada_l", activity.store.me()!!.getString("username"))
        find(root, Lang.t("tab_settings")).performClick()
        assertTrue(texts(root).contains(Lang.t("last_google_error")))
        // The settings screen shows an error text naming both google-cm and NoCredentialException.
        assertTrue(texts(root).any { it.contains("google-cm") && it.contains("NoCredentialException") })
    }

    @Test
    fun settingsSwitchLanguageAndThemeAndKeepProThemesLocked() {
        activity.store.register("Jane", "jane_doe", "jane@example.com", "Secret#123")
        logIn("jane_doe", "Secret#123")
        find(root, Lang.t("tab_settings")).performClick()
        assertTrue(texts(root).contains(Lang.t("mode") + ": " + Lang.t("mode_local")))

        val nebula = find(root, ProThemes.label(ProThemes.NEBULA)) as Button
        // Pro themes stay disabled until Pro is active.
        assertFalse(nebula.isEnabled)
        find(root, Lang.t("theme_light")).performClick()
        assertEquals("light", Orb.theme)
        // The first child of the content view must be painted with the light Orb.bg(), so the
        // theme is applied on screen, not only stored.
        assertEquals(Orb.bg(), (root.rootView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0).let {
            (it.background as android.graphics.drawable.ColorDrawable).color })
        // Every Button's text colour must differ from its GradientDrawable fill, so no label
        // disappears into its background.
        for (b in allViews(root).filterIsInstance<Button>())
            assertTrue(b.text.toString(), b.currentTextColor != (b.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor)

        // Activating Pro alone does not redraw; the dark-theme click re-renders settings, which
        // then shows the Pro state and an enabled Aurora button.
        activity.store.activatePro("pro", 30)
        find(root, Lang.t("theme_dark")).performClick()
        assertTrue(texts(root).contains(Lang.t("pro_active")))
        find(root, ProThemes.label(ProThemes.AURORA)).performClick()
        assertEquals(ProThemes.AURORA, Orb.theme)

        // Arabic is saved under "ui_lang" and turns the layout right-to-left.
        find(root, Lang.name("ar")).performClick()
        assertEquals("ar", activity.store.getStr("ui_lang"))
        assertEquals(View.LAYOUT_DIRECTION_RTL, (root as android.view.ViewGroup).getChildAt(0).layoutDirection)
        assertTrue(texts(root).contains(Lang.t("log_out")))
        Lang.code = "en"
    }
}
