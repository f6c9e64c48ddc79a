/*
 * Sign-up screen that inflates its layout and wires its buttons. Continue validates the email and
 * then the password, stores both in signViewModel, and asks signUpViewModel.checkUser whether the
 * trimmed email is already registered. A progress bar shows while the check runs. The result
 * either moves to the next sign-up step or shows an error dialog. The visible Facebook button
 * forwards its click to a LoginButton, and the Google button is handed to the base class.
 */
package com.ixvavik.android.ui.fragments.sign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.facebook.login.widget.LoginButton
import com.google.android.material.textfield.TextInputEditText
import com.ixvavik.android.R
import com.ixvavik.android.model.Success
import com.ixvavik.android.ui.SignActivity
import org.jetbrains.anko.sdk27.coroutines.onClick

class SignUpFragment : BaseSignFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view passed here is later used to find the NavController, while lookups inside go
        // through requireView(), which is valid from this point on.
        signUpEmail(view)

        signUpFB(requireView().findViewById(R.id.login_button_signUp))
        signUpGoogle(requireView().findViewById<Button>(R.id.btnGoogleSignUp))

        // Clicking the styled button triggers the LoginButton, so the Facebook flow set up by
        // signUpFB starts from this custom button.
        requireView().findViewById<Button>(R.id.btnFBSignUp).onClick {
            requireView().findViewById<LoginButton>(R.id.login_button_signUp).performClick()
        }
    }

    private fun signUpEmail(view: View) {

        requireView().findViewById<TextView>(R.id.tvSignUpHaveAccount).onClick {
            Navigation.findNavController(view).navigate(R.id.action_signUpFragment_to_signInFragment2)
        }

        requireView().findViewById<Button>(R.id.btnSignUpContinue).onClick {
            // The password is validated only after the email passes, and values are stored only
            // when both pass.
            if (validations.validEmail(requireView().findViewById(R.id.etSignUpEmail), requireView().findViewById(R.id.tilSignUpEmail))) {

                if (validations.validPass(requireView().findViewById(R.id.etSignUpPass), requireView().findViewById(R.id.tilSignUpPass))) {
                    signViewModel.email = requireView().findViewById<TextInputEditText>(R.id.etSignUpEmail).text.toString()
                    signViewModel.password = requireView().findViewById<TextInputEditText>(R.id.etSignUpPass).text.toString()

                    emailExists(requireView().findViewById<TextInputEditText>(R.id.etSignUpEmail).text.toString().trim(), view)
                }
            }
        }
    }

    fun emailExists(email: String, view: View) {
        requireView().findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.VISIBLE
        val map = appSettings.buildCheckUser(email)
        // The observer is tied to this fragment's lifecycle, so results stop arriving once it is
        // destroyed.
        signUpViewModel.checkUser(map).observe(this, Observer<Success> {
            requireView().findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.GONE
            // success means an account with this e-mail already exists
            if (!it.success) {
                Navigation.findNavController(view).navigate(R.id.action_signUpFragment_to_signUpSecondFragment)
            } else {
                // The host activity must be a SignActivity, or this cast throws.
                showError.showErrorDialog(context = activity as SignActivity, title = getString(R.string.error_title_oops), message = getString(R.string.email_exists))
            }
        })
    }


}
