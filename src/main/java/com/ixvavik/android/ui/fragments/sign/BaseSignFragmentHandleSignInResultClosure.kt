package com.ixvavik.android.ui.fragments.sign

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ixvavik.android.IxvavikApp
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

class BaseSignFragmentHandleSignInResultClosure(private val account: GoogleSignInAccount?,
                              private val fragment: BaseSignFragment): (AnkoAsyncContext<BaseSignFragment>)->Unit {
    override fun invoke(it: AnkoAsyncContext<BaseSignFragment>) {
        var token: String? = null

        val email = account?.email
        if (email != null) {
            token = GoogleAuthUtil
                    .getToken(
                            IxvavikApp.getInstance(),
                            email, "oauth2:profile email")
        }

        // Back on the UI thread: hand the Google token to the view model and sign in
        it.onComplete { _ ->
            fragment.signViewModel.facebook_token = null
            fragment.signViewModel.google_token = token
            fragment.view?.let { view -> fragment.socialSignIn(view) }
        }
    }
}
