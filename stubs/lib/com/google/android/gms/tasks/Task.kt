// Stand-in for Google Play services' Task (Play services are not rebuilt here): an already
// finished operation holding either its result or its failure.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {

    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        exception?.let { throw exceptionType.cast(it) }
        return result
    }
}
