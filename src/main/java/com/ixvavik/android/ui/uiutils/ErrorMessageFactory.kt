/*
 * Turns a throwable's message into a string resource id for showing errors in the UI.
 */
package com.ixvavik.android.ui.uiutils

import com.ixvavik.android.R

class ErrorMessageFactory {

    companion object {

        private val errorCodes: HashMap<String?, Int> = hashMapOf(
                "error.code.from.api" to R.string.some_error
        )

        fun create(exception: Throwable): Int {

            // A null message matches no key here, so it gets the generic text.
            if (errorCodes.containsKey(exception.message)) {
                return errorCodes[exception.message]!!
            }

            return R.string.exception_message_generic

        }

    }

}
