/*
 * Shows a start screen that leads to sign-in or sign-up, or closes the host SignActivity when the
 * user skips or presses back. onViewCreated wires the views to navigation actions and then gets
 * the view models. onResume makes the root view focusable so it receives the back key. Both exit
 * paths go through goBack.
 */
package com.ixvavik.android.ui.fragments.sign

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.ixvavik.android.R
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.viewmodel.SignUpViewModel
import com.ixvavik.android.viewmodel.SignViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class LoginSignUoFragment : Fragment() {
    lateinit var signUpViewModel: SignUpViewModel
    lateinit var signViewModel: SignViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_login_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnSignIn = requireView().findViewById<Button>(R.id.btnSignIn)
        btnSignIn.onClick {
            try {
                // NavController throws IllegalArgumentException when the action is not valid from
                // the current destination, such as after a quick double tap. It is logged here
                // instead of crashing.
                findNavController().navigate(R.id.action_loginSignUoFragment_to_signInFragment)
            } catch (e: IllegalArgumentException) {
                Log.e("NavController: ", e.toString())
            }
        }

        val btnSignUp = requireView().findViewById<Button>(R.id.btnSignUp)
        btnSignUp.onClick {
            try {
                findNavController().navigate(R.id.action_loginSignUoFragment_to_signUpFragment)
            } catch (e: IllegalArgumentException) {
                Log.e("NavController: ", e.toString())
            }
        }

        val tvSkip = requireView().findViewById<TextView>(R.id.tvSkip)
        tvSkip.onClick {
            goBack()
        }

        initViewModel()
    }

    fun initViewModel(){
        // The sign view model is scoped to the activity, so it is shared with the other fragments
        // of SignActivity. The sign-up one lives only as long as this fragment.
        signViewModel = ViewModelProviders.of(activity as SignActivity).get(SignViewModel::class.java)
        signUpViewModel = ViewModelProviders.of(this).get(SignUpViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        // A view's key listener only gets events while it has focus, so focus is claimed again on
        // every resume.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { v, keyCode, event ->
            if (event != null){
                // Acting only on ACTION_UP finishes once per press. Returning false passes other
                // keys on.
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack()
                    true
                }else false
            }else false
        }
    }

    /**
     * Finishes the whole activity instead of popping the navigation back stack.
     */
    fun goBack(){
        (activity as SignActivity).finish()
    }
}
