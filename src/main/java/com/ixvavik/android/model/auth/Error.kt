/*
 * Holds an API error code and message, defaulting to zero and empty.
 */
package com.ixvavik.android.model.auth

data class Error(
    var error_code: Int = 0,
    var error_message: String = ""
)
