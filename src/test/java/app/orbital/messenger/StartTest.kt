/*
 * Checks which first screen MainActivity opens on: with no session it shows the auth screen's
 * welcome, sign-up and log-in, and after a local account signs in it shows all five tabs.
 */
package app.orbital.messenger

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnAuthWhenSignedOutAndOnTabsWithALocalSession() {
        val signedOut = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val auth = texts(signedOut.window.decorView)
        assertTrue(auth.contains(Lang.t("welcome")) && auth.contains(Lang.t("create_account")) && auth.contains(Lang.t("log_in")))

        val store = Store(RuntimeEnvironment.getApplication())
        // Creates the account in local storage only; no server URL is stored here.
        store.register("Jane Doe", "jane_doe", "jane@example.com", "Secret#123")
        store.setSession("jane@example.com")
        // A new activity, so the session just saved is what it reads at start.
        val signedIn = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = texts(signedIn.window.decorView)
        for (t in listOf("tab_chats", "tab_contacts", "tab_calls", "tab_settings", "tab_profile")) assertTrue(tabs.contains(Lang.t(t)))
        // This name also appears on the tabs of a newly created local account.
        assertTrue(tabs.contains("Layla Haddad"))
    }
}
