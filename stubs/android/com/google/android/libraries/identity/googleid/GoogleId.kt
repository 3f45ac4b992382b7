// Stand-in for Google's googleid library (a sign-in service that is not rebuilt here): the option
// that asks for a Google ID token, and the credential that would carry one.
package com.google.android.libraries.identity.googleid

import android.net.Uri
import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this
        fun setServerClientId(id: String) = apply { serverClientId = id }
        fun setAutoSelectEnabled(enabled: Boolean) = this
        fun build() = GetGoogleIdOption(serverClientId)
    }
}

class GoogleIdTokenCredential private constructor(
    val id: String,
    val idToken: String,
    val displayName: String?,
    val profilePictureUri: Uri?,
) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        @JvmStatic
        fun createFrom(data: Bundle) = GoogleIdTokenCredential(
            data.getString("id").orEmpty(),
            data.getString("idToken").orEmpty(),
            data.getString("displayName"),
            data.getString("profilePictureUri")?.let { Uri.parse(it) },
        )
    }
}
