package com.ixvavik.android.util

import com.ixvavik.android.model.auth.Error

/**
 * Base class for responses carrying a status and an optional error.
 */
abstract class Response private constructor(var responseStatus: String?) {

    var error: Error? = null

    protected constructor() : this(STATUS_UNKNOWN)


    companion object {

        val STATUS_UNKNOWN = "Unknown"
        val STATUS_SUCCESS = "Success"
        val STATUS_FAILURE = "Failure"
    }
}
