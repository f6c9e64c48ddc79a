// Stand-in for Google sign-in options (Play services are not rebuilt here): built as the real
// ones are; the stand-in's account picker has nothing to ask for, so it keeps no settings.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestEmail(): Builder = this

        fun requestServerAuthCode(serverClientId: String): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
