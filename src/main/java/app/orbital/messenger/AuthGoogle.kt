package app.orbital.messenger

import android.app.Activity
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Sign-in with Google.
 *
 * - Primary path is the Credential Manager / "Sign in with Google" API
 *   (`androidx.credentials` + `GetGoogleIdOption`). It returns a [Profile] via an
 *   async [CredentialManagerCallback] on the main executor.
 * - If that path throws, finds no credential, or otherwise fails, we fall back to
 *   the legacy `GoogleSignIn` intent API.
 * - Both paths catch Throwable so the caller gets an explicit error to surface
 *   instead of a silent failure.
 */
object AuthGoogle {

    /** Shown when Google sign-in fails; email sign-in remains available. */
    const val MSG_GENERIC_ERROR =
        "تعذّر إكمال تسجيل الدخول بجوجل. حاول مرة أخرى، أو سجّل بالبريد الإلكتروني.\n\n" +
            "Google sign-in couldn't be completed. Please try again, or use your email instead."

    private const val MSG_NOT_CONFIGURED = "Google sign-in is not configured in this build."

    /** Shown when no Google credential is available on the device (no Play Services or account). */
    const val MSG_NO_GOOGLE_SERVICES =
        "تسجيل الدخول بجوجل يحتاج خدمات Google (Play Services) وحساب Google على الجهاز، وهي غير متوفرة هنا.\n\n" +
            "Google sign-in needs Google services and a Google account on this device, which aren't available here. " +
            "You can still register and sign in with your email — it works exactly the same."

    /** True when a Web client ID is set. Blank = not configured. */
    fun isConfigured() = GOOGLE_WEB_CLIENT_ID.isNotBlank()

    /**
     * Starts the Credential Manager flow, falling back to the legacy flow if
     * its synchronous setup throws.
     */
    fun signIn(
        activity: Activity,
        onSuccess: (Profile) -> Unit,
        onCancel: () -> Unit,
        onError: (AuthError) -> Unit,
    ) {
        try {
            if (!isConfigured()) {
                // An unconfigured client ID is reported straight away without trying the legacy
                // path.
                onError(AuthError(MSG_NOT_CONFIGURED, "GOOGLE_WEB_CLIENT_ID is blank"))
                return
            }
            startCredentialManager(activity, onSuccess, onCancel, onError)
        } catch (t: Throwable) {
            // Our own synchronous prep threw — record it and degrade to legacy.
            Diagnostics.record(activity, "google-cm-sync", t)
            // The legacy path is tried here only when Credential Manager setup throws before its
            // async call returns; later failures reach the fallback through the callback instead.
            startLegacyFallback(activity, t, onSuccess, onCancel, onError)
        }
    }

    /** Credential Manager flow; failures fall back to the legacy path before surfacing. */
    private fun startCredentialManager(
        activity: Activity,
        onSuccess: (Profile) -> Unit,
        onCancel: () -> Unit,
        onError: (AuthError) -> Unit,
    ) {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)   // false = show the account chooser
            .setServerClientId(GOOGLE_WEB_CLIENT_ID)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        val credentialManager = CredentialManager.create(activity)

        // Main-thread executor so the result callbacks run on the main looper.
        val mainExecutor = ContextCompat.getMainExecutor(activity)
        // No cancellation signal is passed, so this request cannot be cancelled from here once it
        // has started.
        credentialManager.getCredentialAsync(
            activity,
            request,
            null,
            mainExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(response: GetCredentialResponse) {
                    // Parse defensively so a malformed credential still ends in a callback.
                    try {
                        val credential = response.credential
                        // Only Google ID token credentials are accepted; any other credential type
                        // ends in onError and does not fall back.
                        if (credential is CustomCredential &&
                            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) {
                            val google = GoogleIdTokenCredential.createFrom(credential.data)
                            // Reject a blank id token or email.
                            val email = google.id.trim()
                            val idToken = google.idToken
                            if (email.isEmpty() || idToken.isEmpty()) {
                                onError(
                                    AuthError(
                                        MSG_GENERIC_ERROR,
                                        "Credential Manager returned an empty id/email",
                                    ),
                                )
                                return
                            }
                            onSuccess(
                                Profile(
                                    idToken = idToken,
                                    name = google.displayName.orEmpty(),
                                    email = email,
                                    photoUrl = google.profilePictureUri?.toString(),
                                ),
                            )
                        } else {
                            onError(
                                AuthError(
                                    MSG_GENERIC_ERROR,
                                    "Unexpected credential type: ${credential.type}",
                                ),
                            )
                        }
                    } catch (t: Throwable) {
                        Diagnostics.record(activity, "google-cm-parse", t)
                        // Parse failures are reported without a legacy fallback, because a
                        // credential was already returned.
                        onError(AuthError(MSG_GENERIC_ERROR, Diagnostics.describe(t)))
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // Each branch is guarded so onCancel/onError is always called.
                    try {
                        // A typed cancellation ends the flow with onCancel and never falls back,
                        // so a user who dismissed the chooser is not shown a second prompt.
                        when (e) {
                            is GetCredentialCancellationException -> onCancel()
                            is NoCredentialException -> {
                                // Often means no Google account on the device. Log the
                                // cause, then try the legacy flow before giving up.
                                Diagnostics.record(activity, "google-cm", e)
                                startLegacyFallback(
                                    activity,
                                    e,
                                    onSuccess,
                                    onCancel,
                                    onError,
                                    finalMessage = MSG_NO_GOOGLE_SERVICES,
                                )
                            }
                            else -> {
                                // A dismissed chooser is sometimes reported via the
                                // message rather than the cancellation type.
                                val msg = e.message ?: ""
                                // Both spellings are checked without regard to case; any other
                                // message is treated as a real failure and goes to the legacy
                                // path.
                                if (msg.contains("canceled", ignoreCase = true) ||
                                    msg.contains("cancelled", ignoreCase = true)
                                ) {
                                    onCancel()
                                } else {
                                    Diagnostics.record(activity, "google-cm", e)
                                    startLegacyFallback(activity, e, onSuccess, onCancel, onError)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // If anything above throws, still deliver a terminal error.
                        Diagnostics.record(activity, "google-cm-onerror", t)
                        onError(AuthError(MSG_GENERIC_ERROR, Diagnostics.describe(t)))
                    }
                }
            },
        )
    }

    /** Second-chance path: legacy `GoogleSignIn` intent. */
    private fun startLegacyFallback(
        activity: Activity,
        cause: Throwable,                     // reported in the error detail alongside the legacy failure
        onSuccess: (Profile) -> Unit,
        onCancel: () -> Unit,
        onError: (AuthError) -> Unit,
        finalMessage: String = MSG_GENERIC_ERROR,
    ) {
        // Stored before launching the legacy intent so handleLegacyResult, which runs later from
        // the activity result, reports failure with the message chosen here (for example
        // MSG_NO_GOOGLE_SERVICES after NoCredentialException) rather than the generic one.
        fallbackFinalMessage = finalMessage
        try {
            // A non-null return is the legacy failure text; null means the intent launched and the
            // outcome arrives through handleLegacyResult.
            val legacyError = AuthGoogleLegacy.start(activity)
            if (legacyError != null) {
                // The intent did not launch, so no legacy result will arrive to consume the stored
                // message; reset it here to keep the next attempt on the generic text.
                fallbackFinalMessage = MSG_GENERIC_ERROR
                // Preserve BOTH the Credential Manager cause and the legacy failure.
                onError(
                    AuthError(
                        userMessage = finalMessage,
                        detail = "Credential Manager: ${Diagnostics.describe(cause)} · Legacy: $legacyError",
                    ),
                )
            }
            // null => the legacy sign-in intent launched; its result comes back
            // through handleLegacyResult().
        } catch (t: Throwable) {
            Diagnostics.record(activity, "google-legacy-start", t)
            // Same reset as above: the legacy start threw, so handleLegacyResult will not run for
            // this attempt.
            fallbackFinalMessage = MSG_GENERIC_ERROR
            onError(
                AuthError(
                    userMessage = finalMessage,
                    detail = "Credential Manager: ${Diagnostics.describe(cause)} · Legacy: ${Diagnostics.describe(t)}",
                ),
            )
        }
    }

    /** User message to show if the pending legacy flow fails. */
    private var fallbackFinalMessage: String = MSG_GENERIC_ERROR

    /**
     * Handles the legacy sign-in result [data]. Every path calls one callback.
     */
    fun handleLegacyResult(
        activity: Activity,
        data: Intent?,
        onSuccess: (Profile) -> Unit,
        onCancel: () -> Unit,
        onError: (AuthError) -> Unit,
    ) {
        // Read once and reset at once, so a message chosen for one fallback never carries over
        // into a later sign-in attempt, even when this result ends in an exception.
        val finalMessage = fallbackFinalMessage
        fallbackFinalMessage = MSG_GENERIC_ERROR
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
            // Both values are nullable on the account; null and blank become "" and are rejected
            // below.
            val email = account.email?.trim().orEmpty()
            val idToken = account.idToken.orEmpty()
            if (email.isEmpty() || idToken.isEmpty()) {
                onError(AuthError(finalMessage, "Legacy sign-in returned an empty idToken/email"))
                return
            }
            onSuccess(
                Profile(
                    idToken = idToken,
                    name = account.displayName.orEmpty(),
                    email = email,
                    photoUrl = account.photoUrl?.toString(),
                ),
            )
        } catch (e: ApiException) {
            Diagnostics.record(activity, "google-legacy", e)
            when (e.statusCode) {
                // Both status codes count as a user cancel; every other status becomes an error
                // carrying the stored message.
                CommonStatusCodes.CANCELED,
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> onCancel()
                else -> onError(
                    AuthError(finalMessage, "ApiException status=${e.statusCode}: ${e.message.orEmpty()}"),
                )
            }
        } catch (t: Throwable) {
            Diagnostics.record(activity, "google-legacy", t)
            onError(AuthError(finalMessage, Diagnostics.describe(t)))
        }
    }

    /** Everything the auth screen needs from a successful Google sign-in. */
    data class Profile(val idToken: String, val name: String, val email: String, val photoUrl: String?)

    /** A user-facing message plus a technical detail. */
    data class AuthError(val userMessage: String, val detail: String)
}
