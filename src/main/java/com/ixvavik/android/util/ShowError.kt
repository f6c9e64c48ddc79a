/*
 * Builds and shows an alert dialog with a title, a message and a single "Ok" button.
 */
package com.ixvavik.android.util

import android.content.Context

import androidx.appcompat.app.AlertDialog

class ShowError {

    fun showErrorDialog(context: Context, title: String?, message: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        // The empty click listener does nothing itself; the dialog closes when the button is
        // pressed.
        builder.setNeutralButton("Ok") { _, _ ->
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
