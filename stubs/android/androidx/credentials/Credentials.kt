// Stand-in for androidx.credentials (Credential Manager, a sign-in service that is not rebuilt here).
// This device has no Google account, so every credential request ends in NoCredentialException.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

open class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = ArrayList<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }
        fun build() = GetCredentialRequest(options)
    }
}

class GetCredentialResponse(val credential: Credential)

interface CredentialManagerCallback<R, E : Throwable> {
    fun onResult(result: R)
    fun onError(e: E)
}

class CredentialManager private constructor() {
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // The context, the request's options and the cancellation signal are all ignored here,
        // whereas androidx's CredentialManager asks the device's credential providers and may
        // return a credential.
        executor.execute { callback.onError(NoCredentialException("No credentials available")) }
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = CredentialManager()
    }
}
