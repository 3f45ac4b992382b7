// Stand-in for androidx.credentials.exceptions (see androidx/credentials/Credentials.kt).
package androidx.credentials.exceptions

/**
 * Unlike androidx's class, there is no errorMessage property; the text exists only as
 * Exception.message.
 */
abstract class GetCredentialException(val type: String, message: CharSequence?) : Exception(message?.toString())

class GetCredentialCancellationException(message: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message)

class NoCredentialException(message: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message)
