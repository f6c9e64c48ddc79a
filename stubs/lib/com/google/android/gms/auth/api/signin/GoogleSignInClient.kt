// Stand-in for Google's sign-in client (Play services are not rebuilt here): gives the Intent
// that opens the account picker, and signs out.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor() {

    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut() {
        GoogleSignIn.lastAccount = null
    }
}
