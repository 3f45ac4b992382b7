package app.orbital.messenger

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/** The web client id of this build's Google sign-in configuration. */
const val GOOGLE_WEB_CLIENT_ID = "orbital-messenger-web.apps.googleusercontent.com"

/** The legacy GoogleSignIn intent; its result reaches MainActivity.onActivityResult. */
object AuthGoogleLegacy {
    const val REQUEST_CODE = 9001

    /** Null when the intent was launched, else the failure text. */
    fun start(activity: Activity): String? = try {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(GOOGLE_WEB_CLIENT_ID)
            .requestEmail()
            .build()
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, REQUEST_CODE)
        null
    } catch (t: Throwable) {
        Diagnostics.describe(t)
    }
}
