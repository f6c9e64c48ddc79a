/*
 * Runs the second sign-up step. It collects name, phone and location, checks them in a fixed
 * order, and sends a registration request built from values held in the shared signViewModel,
 * including email, password and social ids set before this screen. Tapping the location field
 * opens a search screen; the chosen country comes back through signViewModel.country and is
 * written into the location and phone-prefix fields in onResume. On success the user is stored, a
 * registration event is reported and SignActivity finishes; on failure an error dialog is shown
 * and the Facebook login is cleared.
 */
package com.ixvavik.android.ui.fragments.sign

import android.os.Bundle
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.findNavController

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.facebook.login.LoginManager
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.logAppsFlyerInAppEvent
import com.ixvavik.android.util.submitAppsFlyerInAppEvent

import kotlinx.android.synthetic.main.fragment_sign_up_second.view.*

import org.jetbrains.anko.sdk27.coroutines.onClick

class SignUpSecondFragment: BaseSignFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills the name from the view model, so a name entered earlier is still there after
        // returning from location search.
        view.etSignUpUserName.setText(signViewModel.name)
        val signup = requireView().btnSignUpSignUp
        signup.onClick {
            validateFields()
        }

        val location = requireView().etSignUpLocation
        // The location field does not take typed input here; it only navigates to the search
        // screen, and the result is applied in onResume.
        location.onClick {
            view.findNavController().navigate(R.id.action_signUpSecondFragment_to_locationSearchFragment2)
        }

        setLinksToTosAndPrivacyPolicy(view)

    }

    /**
     * Name and phone go into the view model before any check, so they are kept even when invalid.
     * The checks run in order and stop at the first failure. A missing country ends the method
     * without showing any message.
     */
    private fun validateFields() {
        signViewModel.name = requireView().etSignUpUserName.text.toString()
        signViewModel.phone = requireView().etSignUpPhone.text.toString()

        if (validations.validName(requireView().etSignUpUserName, requireView().tilSignUpUserName)) {
            if (validations.validPhone(requireView().etSignUpPhone, requireView().tilSignUpPhone)) {
                if (validations.validLocation(requireView().etSignUpLocation)) {
                    if (signViewModel.country != null) {

                        // The progress bar is shown before the request and hidden in the observer
                        // on every response, whatever its status.
                        this.requireView().pbSignUp.visibility = View.VISIBLE
                        // The returned LiveData is observed with the fragment as lifecycle owner,
                        // and each tap on sign up registers a new observer.
                        signUpViewModel.registerUser(
                            appSettings.buildRegisterRequest(signViewModel.email,
                                signViewModel.password,
                                signViewModel.facebook_id,
                                signViewModel.google_id,
                                signViewModel.name,
                                signViewModel.phone,
                                signViewModel.country!!.alpha2Code
                            )).observe(this, Observer { signModel: SignModel? ->

                            this.requireView().pbSignUp.visibility = View.GONE

                            // A null model gives a null status, which matches no branch, so only
                            // the progress bar is hidden.
                            when (signModel?.responseStatus) {
                                Response.STATUS_SUCCESS -> {
                                    // The user is stored and the event is reported before
                                    // finishing, while the fragment is still attached to its
                                    // activity.
                                    storeUser(signModel)
                                    submitRegistrationInAppEvent()
                                    (activity as SignActivity).finish()


                                }
                                Response.STATUS_FAILURE -> {
                                    showError.showErrorDialog(activity as SignActivity, getString(R.string.error_title_oops),  signModel.error?.error_message)
                                    // The Facebook login is cleared on every failure, even for
                                    // manual or Google sign-ups.
                                    LoginManager.getInstance().logOut()
                                }
                                Response.STATUS_UNKNOWN -> {
                                    showError.showErrorDialog(activity as SignActivity, getString(R.string.error_title_oops),  signModel.error?.error_message)
                                    LoginManager.getInstance().logOut()
                                }
                            }
                        })


                    }
                }
            }
        }
    }

    /**
     * A Facebook id takes priority over a Google id, so when both are set the method is reported
     * as Facebook. The same map is sent through both AppsFlyer helpers.
     */
    private fun submitRegistrationInAppEvent() {
        val eventValue: MutableMap<String, Any> = HashMap()
        val method = when {
            signViewModel.facebook_id != null -> "Signup using facebook"
            signViewModel.google_id != null -> "Signup using google"
            else -> "Signup manually"
        }
        eventValue[AFInAppEventParameterName.REGSITRATION_METHOD] = method
        submitAppsFlyerInAppEvent(requireActivity().applicationContext, AFInAppEventType.COMPLETE_REGISTRATION, eventValue)
        logAppsFlyerInAppEvent(requireActivity().applicationContext, AFInAppEventType.COMPLETE_REGISTRATION, eventValue)
    }

    /**
     * Finds the first occurrence of each legal phrase in the terms text. The span end is start
     * plus length: a 20-character phrase at index 35 covers 35 to 55. The text is set again as
     * SPANNABLE so the later cast to Spannable works, and LinkMovementMethod lets the spans
     * receive clicks.
     */
    private fun setLinksToTosAndPrivacyPolicy(view: View) {
        // Both spans share this one bundle. Each click overwrites LEGALTYPE before navigating, so
        // the value sent is the one for the link tapped.
        val bundle = Bundle()
        val completeText = requireView().tvSignUpTerms.text
        val text1 = getString(R.string.terms_amd_conditions)
        val beginningIndex1 = completeText.indexOf(text1)
        val endIndex1 = text1.length + beginningIndex1
        requireView().tvSignUpTerms.movementMethod = LinkMovementMethod.getInstance()
        requireView().tvSignUpTerms.setText(completeText, TextView.BufferType.SPANNABLE)

        val str = requireView().tvSignUpTerms.text as Spannable
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                bundle.putString(Constants.LEGALTYPE, Constants.TERMS)
                widget.findNavController().navigate(R.id.action_signUpSecondFragment_to_termsAndConditionsFragmentAccount, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(IxvavikApp.instance, R.color.colorAccent)
                ds.isUnderlineText = false    // this remove the underline
            }
        }
        // indexOf returns -1 when the phrase is not in the text, and then no span is set, which
        // avoids passing a negative range.
        if (beginningIndex1 >= 0) {
            str.setSpan(clickableSpan, beginningIndex1, endIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val text2 = getString(R.string.privacy_policy)
        val beginningIndex2 = completeText.indexOf(text2)
        val endIndex2 = text2.length + beginningIndex2
        // This is the same Spannable as str, so both links end up on one text.
        val str2 = requireView().tvSignUpTerms.text as Spannable
        val clickableSpan2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                bundle.putString(Constants.LEGALTYPE, Constants.PRIVACY)
                widget.findNavController().navigate(R.id.action_signUpSecondFragment_to_termsAndConditionsFragmentAccount, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    IxvavikApp.instance,
                    R.color.colorAccent
                )
                ds.isUnderlineText = false    // this remove the underline
            }
        }
        if (beginningIndex2 >= 0) {
            str2.setSpan(clickableSpan2, beginningIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The root view is made focusable and takes focus so that its key listener receives back
     * presses. Only ACTION_UP of BACK is handled, so one press pops the stack once and not on both
     * key down and key up.
     */
    override fun onResume() {
        super.onResume()
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { v, keyCode, event ->
            when {
                (event == null || event.action != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) -> false
                else -> {
                    goBack(v)
                    true
                }
            }
        }

        val country = signViewModel.country
        if (country != null) {
            requireView().etSignUpLocation.setText(country.name)
            // The prefix is "+" followed by the first calling code: "44" gives "+44".
            requireView().etSignUpPhonePrefix.setText("+" + country.callingCodes[0])
        }
    }

    /**
     * Pops one destination, which returns to the previous step.
     */
    override fun goBack(view: View) {
        view.findNavController().popBackStack()
    }
}
