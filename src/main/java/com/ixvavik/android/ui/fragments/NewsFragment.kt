/*
 * Shows a news page in a WebView inside MainActivity. onViewCreated points the shared toolbar at
 * the news title with the home action, hides the mini player, enables JavaScript and loads the URL
 * kept in a string resource. The plain WebViewClient keeps link navigation inside the WebView
 * rather than handing it to a browser. onResume makes the root view focusable so its key listener
 * receives Back, which then finishes the whole activity instead of popping this fragment.
 */
package com.ixvavik.android.ui.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity

class NewsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).appBarVisible(true)
        (activity as MainActivity).miniPlayerVisible(false)
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text =
            getString(R.string.drawer_nav_news)
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility =
            View.GONE
        // JavaScript is on so pages relying on scripts render and behave inside the WebView.
        requireView().findViewById<WebView>(R.id.wvNews).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.wvNews).webViewClient = WebViewClient()
        requireView().findViewById<WebView>(R.id.wvNews).loadUrl(getString(R.string.news_url))
    }

    override fun onResume() {
        super.onResume()
        // Key events go to the focused view, so without focus the listener below would never see
        // Back.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (event != null) {
                // Acting only on ACTION_UP finishes once per press; the matching ACTION_DOWN falls
                // through to false.
                if (event.action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        (activity as MainActivity).finish()
                        return@OnKeyListener true
                    }
                }
            }
            // Returning false for every other key and action leaves them to default handling.
            false
        })
    }
}
