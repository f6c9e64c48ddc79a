/*
 * Shows the sign-in layout and, once sign-in finishes, returns a SignModel to the calling activity
 * as an OK result, then closes.
 */
package com.ixvavik.android.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixvavik.android.R
import com.ixvavik.android.model.auth.SignModel

class SignActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)
    }

    fun returnLogin(signModel: SignModel) {
        val intent = Intent()
        val b = Bundle()
        // The model sits in a Bundle stored under "loginResult", so the caller must read that
        // bundle before reading "signModel".
        b.putSerializable("signModel", signModel)
        intent.putExtra("loginResult", b)
        setResult(RESULT_OK, intent)
        finish()
    }
}
