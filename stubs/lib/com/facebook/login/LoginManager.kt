// Stand-in for the Facebook SDK's login manager (Facebook login is not rebuilt here): names the
// login Intent and the extras its result carries; a result without EXTRA_TOKEN is a cancel.
package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken
import org.json.JSONObject

class LoginManager private constructor() {

    // The stand-in keeps no session between logins, so there is nothing to clear.
    fun logOut() {}

    companion object {
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        const val LOGIN_REQUEST_CODE = 64206

        const val EXTRA_TOKEN = "com.facebook.login.EXTRA_TOKEN"
        const val EXTRA_ID = "com.facebook.login.EXTRA_ID"
        const val EXTRA_FIRST_NAME = "com.facebook.login.EXTRA_FIRST_NAME"
        const val EXTRA_LAST_NAME = "com.facebook.login.EXTRA_LAST_NAME"
        const val EXTRA_EMAIL = "com.facebook.login.EXTRA_EMAIL"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance

        internal fun loginResultFrom(data: Intent?): LoginResult? {
            val token = data?.getStringExtra(EXTRA_TOKEN) ?: return null
            val id = data.getStringExtra(EXTRA_ID)
            val profile = JSONObject()
                .put("id", id)
                .put("first_name", data.getStringExtra(EXTRA_FIRST_NAME))
                .put("last_name", data.getStringExtra(EXTRA_LAST_NAME))
                .put("email", data.getStringExtra(EXTRA_EMAIL))
            return LoginResult(AccessToken(token, id, profile))
        }
    }
}
