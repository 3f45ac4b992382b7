// Stand-in for Google Play services' legacy GoogleSignIn (a sign-in service that is not rebuilt
// here). The sign-in intent is a plain intent; the result intent carries the account as extras
// ("email", "displayName", "idToken", "photoUrl"), and one without an account reads as cancelled.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val email: String?, val displayName: String?, val idToken: String?, val photoUrl: Uri?)

class GoogleSignInOptions private constructor(val serverClientId: String, val email: Boolean) {
    class Builder(defaults: GoogleSignInOptions) {
        private var serverClientId = defaults.serverClientId
        private var email = defaults.email
        fun requestIdToken(clientId: String) = apply { serverClientId = clientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions("", false)
    }
}

class GoogleSignInClient(private val activity: Activity, val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(activity.packageName)
            .putExtra("serverClientId", options.serverClientId)
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email") ?: return Task.forException(ApiException(CommonStatusCodes.CANCELED))
        return Task.forResult(
            GoogleSignInAccount(email, data.getStringExtra("displayName"), data.getStringExtra("idToken"),
                data.getStringExtra("photoUrl")?.let { Uri.parse(it) }),
        )
    }
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
}
