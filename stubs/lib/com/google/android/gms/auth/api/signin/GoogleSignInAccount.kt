// Stand-in for a Google account (Play services are not rebuilt here): what the account picker
// hands back; the EXTRA_ keys carry it in the picker's result Intent.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String?, val displayName: String?, val id: String?) {

    companion object {
        const val EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL"
        const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME"
        const val EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID"
    }
}
