// Stand-in for the Facebook SDK's login button (Facebook login is not rebuilt here): a plain
// Button; a click asks its fragment to start the login Intent for a result.
package com.facebook.login.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.Button
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginButton : Button {

    private var fragment: Fragment? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        setOnClickListener {
            fragment?.startActivityForResult(Intent(LoginManager.ACTION_LOGIN), LoginManager.LOGIN_REQUEST_CODE)
        }
    }

    // The stand-in's login asks for nothing, so the permissions are not kept.
    fun setReadPermissions(vararg permissions: String) {}

    fun setFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.register(callback)
    }
}
