/*
 * Shows the account screen inside MainActivity: it puts the shared toolbar into a titled state,
 * shows two-letter initials of the stored user's name, and wires four rows to log out, open the
 * terms or privacy page, or open account details. Each row navigates through
 * MainActivity.replaceFragment. The two legal rows pass a Bundle whose Constants.LEGALTYPE value
 * tells TermsAndConditionsFragmentAccount which page to load. onResume makes the root view
 * focusable so that it receives key events, and a released back key finishes the activity instead
 * of returning to an earlier fragment.
 */
package com.ixvavik.android.ui.fragments.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants

import java.util.Locale

import org.jetbrains.anko.sdk27.coroutines.onClick

class AccountFragment : AccountBaseFragment() {

    /**
     * Created in onViewCreated from the fragment's context; the logout handler and the initials
     * lookup share this one instance, so it must be set before either of them runs.
     */
    private lateinit var accountManager: AccountManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text =
            getString(R.string.my_account)

        // The toolbar views belong to the activity rather than this fragment, so each screen sets
        // their visibility itself; here the title and home action are shown and the logos and
        // other actions are hidden.
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.genericToolbarAction)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionHome)?.visibility = View.VISIBLE


        accountManager = AccountManager(context)

        requireView().findViewById<RelativeLayout>(R.id.rlAccoutLogOut).onClick {
            // Logging out clears the stored user first and then replaces this screen with
            // StationsFragment.
            accountManager.clearUser()
            (activity as MainActivity).replaceFragment(StationsFragment(), null, true)
        }

        //Get initials from name
        val initials = accountManager.loadUser()
            ?.user?.name!!
            .take(2)
            .uppercase(Locale.getDefault())
        // The initials are the first two characters of the stored name, upper-cased in the device
        // locale: "maria" gives "MA", and a one-letter name "j" gives "J".
        requireView().findViewById<TextView>(R.id.tvAccountInitials).text = initials

        //Open Terms and conditions
        requireView().findViewById<RelativeLayout>(R.id.rlAccoutTOS).onClick {
            // The legal type stored under Constants.LEGALTYPE selects which page the legal
            // fragment loads; here it requests the terms page.
            val bundle = Bundle()
            bundle.putString(
                Constants.LEGALTYPE,
                Constants.TERMS
            )
            (activity as MainActivity).replaceFragment(
                TermsAndConditionsFragmentAccount(),
                bundle,
                true
            )
        }

        //Open privacy policy
        requireView().findViewById<RelativeLayout>(R.id.rlAccoutPrivacy).onClick {
            // This opens the same fragment as the terms row, with the privacy value under the same
            // key.
            val bundle = Bundle()
            bundle.putString(
                Constants.LEGALTYPE,
                Constants.PRIVACY
            )
            (activity as MainActivity).replaceFragment(
                TermsAndConditionsFragmentAccount(),
                bundle,
                true
            )
        }

        //Open account details
        requireView().findViewById<RelativeLayout>(R.id.rlAccoutDetails).onClick {

            (activity as MainActivity).replaceFragment(
                AccountDetailsFragment(),
                null,
                true
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // The view must be focusable in touch mode and hold focus, or the key listener below never
        // receives the back key.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, event ->
            if (event != null) {
                // Only the key release is acted on, so one press triggers once; the down event and
                // all other keys return false and stay unconsumed.
                if (event.action != KeyEvent.ACTION_UP) {
                    false
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    (activity as MainActivity)
                        .finish()
                    // Back from this screen finishes the whole activity rather than popping to a
                    // previous fragment.
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
    }
}
