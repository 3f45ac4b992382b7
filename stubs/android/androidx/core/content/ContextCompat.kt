// Stand-in for androidx.core's ContextCompat (not served by the registries here): only getMainExecutor.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
