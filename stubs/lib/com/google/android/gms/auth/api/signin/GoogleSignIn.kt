// Stand-in for Google sign-in (Play services are not rebuilt here): the account comes only from
// the account picker's result Intent (GoogleSignInAccount.EXTRA_* extras); none means cancelled.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {

    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"

    private const val SIGN_IN_CANCELLED = 12501

    internal var lastAccount: GoogleSignInAccount? = null

    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient()

    /**
     * Held only in memory, so this is null after a process restart, whereas Google's returns the
     * account from an earlier sign-in.
     */
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL)
        val displayName = data?.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME)
        val id = data?.getStringExtra(GoogleSignInAccount.EXTRA_ID)
        if (email == null && displayName == null && id == null) {
            return Task(null, ApiException(SIGN_IN_CANCELLED))
        }
        val account = GoogleSignInAccount(email, displayName, id)
        lastAccount = account
        return Task(account, null)
    }
}
