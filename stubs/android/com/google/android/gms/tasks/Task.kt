// Stand-in for Google Play services' Task (not served by the registries here): an already
// finished task that holds either its result or its failure.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    val result: T
        get() {
            if (exception != null) throw RuntimeException(exception)
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

    fun <X : Throwable> getResult(type: Class<X>): T {
        if (exception != null && type.isInstance(exception)) throw type.cast(exception)!!
        return result
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    companion object {
        fun <T> forResult(value: T) = Task(value, null)
        fun <T> forException(e: Exception) = Task<T>(null, e)
    }
}
