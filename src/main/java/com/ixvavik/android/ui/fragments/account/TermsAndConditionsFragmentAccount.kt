/*
 * Shows either the terms or the privacy page in a WebView, inside whichever of two host activities
 * holds it. onViewCreated sets up the WebView and the toolbar. Under MainActivity it hides its own
 * app bar and uses the activity's shared toolbar, whose left action pops the back stack. Under
 * SignActivity it shows its own app bar, whose left action pops the Navigation back stack.
 * onActivityCreated then reads Constants.LEGALTYPE from the arguments and calls setTerms or
 * setPrivacy, which set the title in the matching toolbar and load a URL from string resources.
 */
package com.ixvavik.android.ui.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.appbar.AppBarLayout
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.util.Constants

import org.jetbrains.anko.sdk27.coroutines.onClick

class TermsAndConditionsFragmentAccount : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // JavaScript is enabled for the loaded page, and a plain WebViewClient keeps link
        // navigation inside this WebView instead of handing it to another app.
        requireView().findViewById<WebView>(R.id.wvTermsAndConditions).settings.javaScriptEnabled =
            true
        requireView().findViewById<WebView>(R.id.wvTermsAndConditions).webViewClient =
            WebViewClient()

        // Any other host activity gets no toolbar setup here.
        when (activity) {
            is MainActivity -> {
                // Under MainActivity the fragment's own app bar and the mini player are hidden,
                // and the shared toolbar shows the left action in place of home; AccountFragment
                // sets these two actions the opposite way.
                requireView().findViewById<AppBarLayout>(R.id.termsAppbar).visibility = View.GONE
                (activity as MainActivity).miniPlayerVisible(false)
                (activity as MainActivity).appBarVisible(true)
                (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility =
                    View.VISIBLE
                (activity as MainActivity).findViewById<Toolbar>(R.id.genericToolbar).visibility =
                    View.VISIBLE
                (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility =
                    View.GONE
                (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).onClick {
                    (activity as MainActivity).popBackstack(null)
                }
            }
            is SignActivity -> {
                requireView().findViewById<AppBarLayout>(R.id.termsAppbar).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.termsToolbarActionLeft).onClick {
                    // In SignActivity this fragment is reached through the Navigation component,
                    // so going back pops its NavController stack.
                    Navigation.findNavController(view).popBackStack()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onViewCreated, so requireView works inside setTerms and setPrivacy. A
        // missing key defaults to terms. A null arguments bundle, or a value matching neither
        // constant, loads nothing and leaves the title unchanged.
        val legalType = arguments?.getString(Constants.LEGALTYPE, Constants.TERMS)
        when (legalType) {
            Constants.TERMS -> {
                setTerms()
            }
            Constants.PRIVACY -> {
                setPrivacy()
            }
        }
    }

    /**
     * The title goes to the activity's shared toolbar under MainActivity or to the fragment's own
     * toolbar under SignActivity; the URL loads under any host.
     */
    private fun setPrivacy() {
        when (activity) {
            is MainActivity -> {
                (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text =
                    getString(R.string.privacy_policy)
            }
            is SignActivity -> {
                requireView().findViewById<TextView>(R.id.termsToolbarTitle).text =
                    getString(R.string.privacy_policy)
            }
        }
        requireView().findViewById<WebView>(R.id.wvTermsAndConditions)
            .loadUrl(getString(R.string.privacy_url))
    }

    /**
     * Mirrors setPrivacy, using the terms title and terms URL resources.
     */
    private fun setTerms() {
        when (activity) {
            is MainActivity -> {
                (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text =
                    getString(R.string.terms_amd_conditions)
            }
            is SignActivity -> {
                requireView().findViewById<TextView>(R.id.termsToolbarTitle).text =
                    getString(R.string.terms_amd_conditions)
            }
        }
        requireView().findViewById<WebView>(R.id.wvTermsAndConditions)
            .loadUrl(getString(R.string.terms_url))
    }
}
