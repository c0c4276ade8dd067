// Stand-in for Google Play services tasks (not served here): only the calls the app makes. A task
// here is already complete: it holds either a result or the exception that getResult throws.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        exception?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    companion object {
        fun <T> failed(exception: Exception): Task<T> = Task(null, exception)
    }
}
