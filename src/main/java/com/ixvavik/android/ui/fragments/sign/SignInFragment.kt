/*
 * Runs the sign-in screen: once the view exists, it wires clicks to navigation to sign-up, an
 * email and password login, the Facebook and Google sign-in helpers, and an external
 * password-reset page. The email login validates both fields, copies them into signViewModel, and
 * observes the LiveData returned by signUpViewModel.loginUser. On success it stores the user,
 * finishes the hosting SignActivity and reports a login event. On failure it shows an error
 * dialog. Fields such as validations, appSettings, signViewModel and showError come from
 * BaseSignFragment.
 */
package com.ixvavik.android.ui.fragments.sign

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.facebook.login.widget.LoginButton
import com.google.android.material.textfield.TextInputEditText
import com.ixvavik.android.R
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.logAppsFlyerInAppEvent
import com.ixvavik.android.util.submitAppsFlyerInAppEvent
import com.ixvavik.android.viewmodel.SignUpViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.HashMap

class SignInFragment : BaseSignFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // signUpViewModel is scoped to this fragment and assigned before any click handler below
        // can call loginUser.
        signUpViewModel = ViewModelProviders.of(this).get(SignUpViewModel::class.java)

        requireView().findViewById<TextView>(R.id.tvSignInHaveAccount).onClick {
            Navigation.findNavController(view).navigate(R.id.action_signInFragment_to_signUpFragment)
        }

        requireView().findViewById<Button>(R.id.btnSignInLogin).onClick {
            signInEmail(view)
        }

        // The Facebook LoginButton is set up here, while the visible btnFBSignIn below only
        // forwards its clicks to it through performClick.
        signInFB(requireView().findViewById(R.id.login_button_signIn))
        signInGoogle(requireView().findViewById<Button>(R.id.btnGoogleSignIn))

        requireView().findViewById<Button>(R.id.btnFBSignIn).onClick {
            requireView().findViewById<LoginButton>(R.id.login_button_signIn).performClick()
        }

        requireView().findViewById<TextView>(R.id.tvSignInForgot).onClick {
            launchForgot()
        }
    }

    private fun launchForgot() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The reset page opens in whichever app handles ACTION_VIEW for this URL, outside this
        // activity.
        intent.data = Uri.parse("https://www.music-app.example/password/reset")
        startActivity(intent)
    }

    private fun signInEmail(view: View) {
        // The password is checked only if the email passes, and no request is built unless both
        // checks return true.
        if (validations.validEmail(requireView().findViewById(R.id.etSignInEmail), requireView().findViewById(R.id.tilSignInEmail))) {
            if (validations.validPass(requireView().findViewById(R.id.etSignInPass), requireView().findViewById(R.id.tilSignInPass))) {
                // The progress bar is shown before the request and hidden on the first emitted
                // result, whether it succeeds or fails.
                requireView().findViewById<ProgressBar>(R.id.pbSignIn).visibility = View.VISIBLE
                signViewModel.email = requireView().findViewById<TextInputEditText>(R.id.etSignInEmail).text.toString()
                signViewModel.password = requireView().findViewById<TextInputEditText>(R.id.etSignInPass).text.toString()

                signUpViewModel.loginUser(appSettings.buildEmailLoginRequest(signViewModel.email, signViewModel.password)).observe(this, Observer {
                    requireView().findViewById<ProgressBar>(R.id.pbSignIn).visibility = View.GONE
                    if (it.responseStatus == Response.STATUS_SUCCESS) {
                        storeUser(it)
                        (activity as SignActivity).finish()
                        submitLoginInAppEvent()
                    } else {
                        // The message is null when the response carries no error object.
                        showError.showErrorDialog(context = activity as SignActivity, title = getString(R.string.error_title_oops), message = it.error?.error_message)
                    }
                })
            }
        }
    }

    /**
     * The same event name and map are passed to both AppsFlyer helpers, so one login produces a
     * submit and a log call.
     */
    private fun submitLoginInAppEvent() {
        val bundle = HashMap<String, Any>()
        bundle["login"] = "Account login"

        val eventContext = requireActivity().applicationContext
        submitAppsFlyerInAppEvent(eventContext, "af_login", bundle)
        logAppsFlyerInAppEvent(eventContext, "af_login", bundle)

    }
}
