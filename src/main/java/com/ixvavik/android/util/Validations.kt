/*
 * Checks form field text and shows or clears an error for each field. Every validator returns
 * whether the field passes, sets the error to null on success, and otherwise sets a
 * string-resource message on the TextInputLayout, or on the EditText itself for location. If the
 * context is null, the message is null, so a failing field shows no error while still returning
 * false.
 */
package com.ixvavik.android.util

import android.content.Context
import android.util.Patterns
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ixvavik.android.R

class Validations(private val context: Context?) {

    /**
     * Supplies MIN_PASS_LENGTH for validPass.
     */
    private val appSettings: AppSettings = AppSettings()

    //Validate email address
    fun validEmail(editText: EditText, til: TextInputLayout): Boolean {
        // Trimming lets an address with surrounding spaces still match.
        return if (Patterns.EMAIL_ADDRESS.matcher(editText.text.trim()).matches()) {
            til.error = null
            true
        } else {
            til.error = context?.getString(R.string.invalidEmail)
            false
        }
    }

    //Validate password
    fun validPass(editText: EditText, til: TextInputLayout): Boolean {
        // The length is untrimmed, so spaces count: if MIN_PASS_LENGTH were 6, "12345 " would
        // pass.
        return if (editText.text.length >= appSettings.MIN_PASS_LENGTH) {
            til.error = null
            true
        } else {
            til.error = context?.getString(R.string.shortPass)
            false
        }
    }

    //Validate name
    fun validName(editText: EditText, til: TextInputLayout): Boolean {
        // Untrimmed, so a field holding only a space passes.
        return if (editText.text.isNotEmpty()) {
            til.error = null
            true
        } else {
            til.error = context?.getString(R.string.shortName)
            false
        }
    }

    //Validate phone number (an empty field is accepted)
    fun validPhone(editText: EditText, til: TextInputLayout): Boolean {
        // A blank or whitespace-only field short-circuits to true before the pattern is tried.
        val res = editText.text.trim().isEmpty() || Patterns.PHONE.matcher(editText.text.trim()).matches()

        return if (res) {
            til.error = null
            true
        } else {
            til.error = context?.getString(R.string.shortName)
            false
        }
    }


    //Validate location
    fun validLocation(editText: EditText): Boolean {
        return if (editText.text.length>0) {
            editText.error = null
            true
        } else {
            editText.error = context?.getString(R.string.locationNeeded)
            false
        }
    }

}
