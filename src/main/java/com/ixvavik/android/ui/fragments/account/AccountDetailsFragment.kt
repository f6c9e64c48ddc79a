/*
 * Lets a signed-in user edit their name, password, phone and country, and saves the changes
 * through accountViewModel. onViewCreated loads the stored SignModel from AccountManager, fills
 * the fields and wires the activity's shared toolbar. The Save action copies inputs into the
 * password, phone and location fields, then calls updateUser. On success, updateUser stores the
 * returned user and goes back. onResume applies any country held by the activity-scoped
 * SignViewModel and routes the hardware back key to the activity's back stack.
 */
package com.ixvavik.android.ui.fragments.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.UserModel
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.fragments.LocationSearchFragment
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.ShowError
import com.ixvavik.android.viewmodel.SignViewModel

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * A simple [Fragment] subclass.
 */
class AccountDetailsFragment : AccountBaseFragment() {

    /**
     * Loaded in onViewCreated; after a successful update its user is replaced with the one the
     * server returns, then stored again.
     */
    private var signModel: SignModel? = null
    private lateinit var accountManager: AccountManager
    /**
     * These three stay null until Save finds a non-empty field or a matching country name, so
     * untouched values reach buildUpdateUser as null. They are not cleared between Save taps.
     */
    var password: String? = null
    var location: String? = null
    var phone: String? = null

    /**
     * Scoped to MainActivity rather than this fragment, so a country stored in it is still there
     * when onResume runs again.
     */
    private lateinit var signViewModel: SignViewModel
    var name = ""

    var showError: ShowError = ShowError()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar views belong to the activity, so each screen sets them again: back arrow
        // shown, home hidden, and Save labelled but hidden until the name is edited.
        this.activity!!.findViewById<TextView>(R.id.genericToolbarTitle).text = getString(R.string.edit_details)
        this.activity!!.findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)?.setImageDrawable(
            ContextCompat.getDrawable(activity as MainActivity, R.drawable.ic_backspace))
        this.activity!!.findViewById<ImageView>(R.id.genericToolbarActionHome).visibility = View.GONE
        this.activity!!.findViewById<TextView>(R.id.genericToolbarAction).text = getString(R.string.save)
        this.activity!!.findViewById<TextView>(R.id.genericToolbarAction).visibility = View.GONE
        accountManager = AccountManager(context)
        signModel = accountManager.loadUser()

        this.activity!!.findViewById<ImageView>(R.id.genericToolbarActionLeft).onClick {
            (activity as MainActivity).popBackstack(null)
        }

        signViewModel = ViewModelProviders.of(activity as MainActivity).get(SignViewModel::class.java)

        requireView().findViewById<TextInputEditText>(R.id.etUserName)
            .setText(if (signModel?.user != null) signModel?.user?.name else null)
        // The watcher is attached after the name is prefilled, so the prefill does not reveal
        // Save. Only the user's own edits do.
        setChangeListener(requireView().findViewById(R.id.etUserName))
        requireView().findViewById<TextInputEditText>(R.id.etUserPhone).setText(
            if (signModel?.user != null) signModel?.user?.phone else null
        )
        setCountry(signModel?.user)
        // The location field opens a search screen on tap instead of taking typed text.
        requireView().findViewById<TextInputEditText>(R.id.etUserLocation).onClick {
            (activity as MainActivity).popUpFragment(LocationSearchFragment(), null)
        }


        this.activity!!.findViewById<TextView>(R.id.genericToolbarAction).onClick {
            // An empty password or phone field leaves the earlier value, so a blank field is never
            // sent as an empty string.
            if (requireView().findViewById<TextInputEditText>(R.id.etUserPass).text.toString().isNotEmpty()) {
                password = requireView().findViewById<TextInputEditText>(R.id.etUserPass).text.toString()
            }
            if (requireView().findViewById<TextInputEditText>(R.id.etUserPhone).text.toString().isNotEmpty()) {
                phone = requireView().findViewById<TextInputEditText>(R.id.etUserPhone).text.toString()
            }
            // Matching ignores case and surrounding spaces, so " india" matches "India" and
            // location becomes that country's alpha2Code. With no match, location keeps its
            // previous value, which is null on the first save.
            for(country in IxvavikApp.countryModel.countries) {
                if (requireView().findViewById<TextInputEditText>(R.id.etUserLocation)
                        .text.toString().trim().toLowerCase() == country.name.trim().toLowerCase()) {
                    location = country.alpha2Code
                }
            }
            updateUser(view)
        }
        // Social accounts have the password row hidden, so their updates carry no password.
        if (signModel?.user?.is_social!!)
            requireView().findViewById<LinearLayout>(R.id.rlAccoutDetailsPass).visibility = View.GONE
        else
            requireView().findViewById<LinearLayout>(R.id.rlAccoutDetailsPass).visibility = View.VISIBLE
    }

    private fun setChangeListener(etUserName: TextInputEditText?) {
        etUserName?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Save is shown only while the name has text. Clearing the name hides it again.
                if (s.isNullOrEmpty()) {
                    activity!!.findViewById<TextView>(R.id.genericToolbarAction).visibility = View.GONE
                } else {
                    activity!!.findViewById<TextView>(R.id.genericToolbarAction).visibility = View.VISIBLE
                }
            }
        })
    }

    private fun setCountry(user: UserModel?) {
        for (country in IxvavikApp.countryModel.countries) {
            // Looks up the stored two-letter country code. The matching country fills the location
            // and the phone prefix, using its first calling code without the phone_prefix format.
            if (user?.country.equals(country.alpha2Code)) {
                requireView().findViewById<TextInputEditText>(R.id.etUserLocation).setText(country.name)
                requireView().findViewById<TextInputEditText>(R.id.etUserPhonePrefix).setText(country.callingCodes[0])
            }
        }
    }

    private fun updateUser(view: View) {
        // The spinner stays visible until the observer receives a result.
        requireView().findViewById<ProgressBar>(R.id.pbAccountDetails).visibility = View.VISIBLE
        // Observed with the fragment as lifecycle owner, so results stop arriving once the
        // fragment is destroyed.
        accountViewModel.updateUser(appSettings.buildUpdateUser(
            requireView().findViewById<TextInputEditText>(R.id.etUserName).text.toString(),
            password, phone, location
        )).observe(this, Observer {
            requireView().findViewById<ProgressBar>(R.id.pbAccountDetails).visibility = View.GONE
            // A null response only hides the spinner, because no branch matches it.
            when (it?.responseStatus) {
                Response.STATUS_SUCCESS -> {
                    if (signModel != null)
                        // Uses the old SignModel before its user is overwritten on the next line.
                        accountManager.unsubscribeFromFirebase(signModel!!)
                    signModel?.user = it
                    signModel?.let { accountManager.storeUser(it) }
                    goBack(view)
                }
                Response.STATUS_FAILURE -> {
                    // Failure and unknown status show the same error dialog with the server's
                    // message.
                    showError.showErrorDialog(activity as MainActivity, getString(R.string.error_title_oops), it.error?.error_message)
                }
                Response.STATUS_UNKNOWN -> {
                    showError.showErrorDialog(activity as MainActivity, getString(R.string.error_title_oops), it.error?.error_message)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Also runs on first display, after setCountry. When the shared view model holds a
        // country, its name and formatted last calling code replace the ones from the stored user.
        if (signViewModel.country != null) {
            requireView().findViewById<TextInputEditText>(R.id.etUserLocation).setText(signViewModel.country?.name)
            requireView().findViewById<TextInputEditText>(R.id.etUserPhonePrefix).setText(
                String.format(getString(R.string.phone_prefix), signViewModel.country!!.callingCodes[signViewModel.country!!.callingCodes.size - 1]))
        }

        // The root view must be focusable and focused, or it receives no key events for the
        // listener below.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(
            OnKeyListener { _, keyCode, event ->
                if (event != null &&
                    (event.action == KeyEvent.ACTION_UP) &&
                    (keyCode == KeyEvent.KEYCODE_BACK)) {
                    (activity as MainActivity).popBackstack(null)
                    // Returning true consumes the back release, so the default back handling does
                    // not also run.
                    return@OnKeyListener true
                }
                false
            }
        )
    }

}
