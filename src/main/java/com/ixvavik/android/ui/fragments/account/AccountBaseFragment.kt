/*
 * Sets up account screens: onCreate fetches an AccountViewModel scoped to the host MainActivity,
 * onViewCreated hides the mini player and shows the app bar, and onResume turns a back-key release
 * into a back-stack pop.
 */
package com.ixvavik.android.ui.fragments.account

import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.util.AppSettings
import com.ixvavik.android.viewmodel.AccountViewModel

open class AccountBaseFragment : Fragment() {
    lateinit var accountViewModel: AccountViewModel
    val appSettings : AppSettings = AppSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity rather than the fragment lets account fragments in one
        // MainActivity share a view model instance; the cast throws if the host is another
        // activity.
        accountViewModel =
            ViewModelProviders.of(activity as MainActivity).get(AccountViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).miniPlayerVisible(false)
        (activity as MainActivity).appBarVisible(true)
    }

    fun goBack(view: View) {
        (activity as MainActivity).popBackstack(null)
    }

    override fun onResume() {
        super.onResume()
        // The key listener only receives key events while the view holds focus, so focus is
        // claimed first.
        view?.isFocusableInTouchMode = true;
        view?.requestFocus();
        // Releasing the back key pops the back stack
        view?.setOnKeyListener { v, keyCode, event ->
            if (event!=null && event.action == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK
            ) {
                goBack(v)
                // Returning true marks the release as handled.
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        };
    }
}
