/*
 * Base fragment for the sign-up and sign-in screens that runs Facebook and Google social
 * authentication on top of two view models. Subclasses call signUpFB/signInFB with a LoginButton,
 * or signUpGoogle/signInGoogle with a view, to wire up the login buttons. Facebook results come
 * back through onActivityResult into callbackManager. Google results go through
 * handleSignInResult, which branches on the request code. Sign-up paths first check that the email
 * is not yet registered, then fill the activity-scoped signViewModel and navigate to the second
 * sign-up screen; sign-in paths set the tokens and call socialSignIn. onCreate must run before any
 * of these, since it creates the callback manager, account manager, view models and Google client.
 */
package com.ixvavik.android.ui.fragments.sign

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.AppSettings
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.ShowError
import com.ixvavik.android.util.Validations
import com.ixvavik.android.viewmodel.SignUpViewModel
import com.ixvavik.android.viewmodel.SignViewModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Open so concrete sign screens can inherit the social flows and override goBack.
 */
open class  BaseSignFragment : Fragment() {

    /**
     * One instance shared by both Facebook flows; login callbacks fire only because
     * onActivityResult forwards every result to it.
     */
    private lateinit var callbackManager: CallbackManager

    /**
     * Scoped to this fragment, so each fragment gets its own instance for the checkUser and
     * loginUser requests.
     */
    lateinit var signUpViewModel: SignUpViewModel
    /**
     * Scoped to the host activity, so the name, email, ids and tokens set here survive navigation
     * to the next sign-up fragment.
     */
    lateinit var signViewModel: SignViewModel

    /**
     * Built from the host activity in onCreate; persists the user after a successful social login.
     */
    private lateinit var accountManager: AccountManager

    var showError = ShowError()
    val validations = Validations(IxvavikApp.instance.applicationContext)
    val appSettings = AppSettings()

    /**
     * Created in onCreate from gso, which asks for the email and a server auth code for
     * server_client_id.
     */
    lateinit var mGoogleSignInClient : GoogleSignInClient
    lateinit var gso : GoogleSignInOptions


    /**
     * The casts to SignActivity here and below mean this fragment only works inside SignActivity;
     * any other host throws ClassCastException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
        accountManager = AccountManager(activity as SignActivity)


        initViewModel()

        //Last Remembered By Google
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestServerAuthCode(getString(R.string.server_client_id))
            .build()
        //Init Google Client
        mGoogleSignInClient = GoogleSignIn.getClient(activity as SignActivity, gso)
    }


    fun initViewModel() {
        signViewModel = ViewModelProviders.of(activity as SignActivity).get(SignViewModel::class.java)
        signUpViewModel = ViewModelProviders.of(this).get(SignUpViewModel::class.java)
    }

    /**
     * The left toolbar action lives in the activity layout, so it is looked up on the activity;
     * clicking it passes this fragment's root view to goBack.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)?.onClick {
            goBack(view)
        }
    }

    override fun onResume() {
        super.onResume()
        // The root view must be focusable and focused, or it never receives the key events handled
        // below.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener{ v, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_UP) {
                // On key release, Back pops the stack down to loginSignUoFragment while keeping
                // that destination, instead of popping only one screen.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    val navController = Navigation.findNavController(v)
                    navController.popBackStack(
                        R.id.loginSignUoFragment,
                        false
                    )

                    // Consuming the event stops the default back handling from also popping; every
                    // other key and the key press itself return false.
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    /**
     * Every result goes to both handlers. For codes other than GOOGLE_SIGNUP and GOOGLE_SIGNIN the
     * Google handler matches no branch, and a failed task is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val task = GoogleSignIn.getSignedInAccountFromIntent(data)

        //Face book sign in
        callbackManager.onActivityResult(requestCode, resultCode, data)

        //Google sign in
        handleSignInResult(task,requestCode)
    }


    //GO BACK
    open fun goBack(view: View) {
        Navigation.findNavController(view).popBackStack()
    }


    //CHECK IF EMAIL EXISTS
    fun emailExists(email: String, onResult: (Boolean) -> Unit) {
        view!!.findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.VISIBLE
        val map = appSettings.buildCheckUser(email)
        signUpViewModel.checkUser(map).observe(this,
            {
                view!!.findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.GONE
                onResult(it.success)
            })
    }


    //STORE USER
    fun storeUser(signModel: SignModel) {
        accountManager.storeUser(signModel)
    }

    //SIGN UP FACEBOOK
    fun signUpFB(login_button: LoginButton) {

        // Email must be granted for the Graph "me" request below to return an email field.
        login_button.setReadPermissions("email", "public_profile")

        login_button.setFragment(this)

        // Clears any earlier Facebook session so each tap starts a new login.
        LoginManager.getInstance().logOut()

        login_button.registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
            // Runs after Facebook login; the Graph callback runs only once the profile request
            // below returns.
            override fun onSuccess(result: LoginResult?) {

                //FACEBOOK RESULT
                val request = GraphRequest.newMeRequest(result?.accessToken){jsonObj,
                                                                             _ ->
                    try {

                        view!!.findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.VISIBLE

                        // A missing email field makes getString throw; the catch below prints it,
                        // and the flow stops with no message to the user.
                        val map = appSettings.buildCheckUser(jsonObj?.getString("email")!!)

                        //EMAIL  EXISTS
                        signUpViewModel.checkUser(map).observe(viewLifecycleOwner,
                            {
                                view!!.findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.GONE
                                // Here success means the email is already taken, so sign-up is
                                // refused; otherwise the profile fields are copied and the user
                                // moves to the second sign-up screen.
                                if (it.success) {
                                    showError.showErrorDialog(activity as SignActivity, getString(R.string.error_title_oops), getString(R.string.email_exists))
                                } else {
                                    //NAME,
                                    jsonObj.getString("first_name")?.let { signViewModel.name = it }
                                    // Appends to the first name, e.g. "Ann" and "Lee" give "Ann
                                    // Lee".
                                    jsonObj.getString("last_name")?.let { signViewModel.name += " $it" }

                                    //EMAIL
                                    jsonObj.getString("email")?.let { signViewModel.email = it }

                                    jsonObj.getString("id")?.let { signViewModel.facebook_id = it }

                                    Navigation.findNavController(login_button).navigate(
                                        R.id.action_signUpFragment_to_signUpSecondFragment)
                                }
                        })
                    }
                    catch (e: Exception) { e.printStackTrace() }
                }

                //REQUEST LOGIN FIELDS
                val parameters = Bundle()
                // Without this fields list the Graph API would not return first_name, last_name or
                // email.
                parameters.putString("fields","first_name, last_name, email, id")
                request.parameters = parameters
                request.executeAsync()
            }
            override fun onCancel() {
                // Logging out on cancel and error leaves no half-finished session for the next
                // attempt.
                LoginManager.getInstance().logOut()
                Log.i("FB Login", "CANCEL")
            }

            override fun onError(exception: FacebookException) {
                LoginManager.getInstance().logOut()
                Log.i("FB Login", "ERROR")
            }
        })
    }


    //SIGN IN FACEBOOK
    fun signInFB(login_button: LoginButton) {

        login_button.setReadPermissions("email", "public_profile")

        login_button.setFragment(this)

        LoginManager.getInstance().logOut()

        login_button.registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
            // The access token is saved before the profile request, so socialSignIn can send it
            // even though the profile fields arrive later.
            override fun onSuccess(result: LoginResult?) {

                //FACEBOOK TOKEN
                signViewModel.facebook_token = result?.accessToken?.token

                //FACEBOOK RESULT
                val request = GraphRequest.newMeRequest(result?.accessToken){jsonObj,
                                                                             _ ->
                    try {
                        //NAME,
                        signViewModel.name = jsonObj?.getString("first_name")!!
                        // Unlike sign-up, a missing field here throws and is caught, so
                        // socialSignIn is never reached.
                        signViewModel.name += " ${jsonObj.getString("last_name")!!}"

                        //EMAIL
                        signViewModel.email = jsonObj.getString("email")!!

                        //FACEBOOK ID
                        signViewModel.facebook_id = jsonObj.getString("id")!!

                        //SOCIAL NO TOKEN
                        signViewModel.google_token = null

                        //SIGN IN
                        socialSignIn(login_button)
                    }
                    catch (e: Exception) { e.printStackTrace() }
                }

                //REQUEST LOGIN FIELDS
                val parameters = Bundle()
                parameters.putString("fields","first_name, last_name, email, id")
                request.parameters = parameters
                request.executeAsync()
            }
            override fun onCancel() {
                LoginManager.getInstance().logOut()
                Log.i("FB Login", "CANCEL")
            }

            override fun onError(exception: FacebookException) {
                LoginManager.getInstance().logOut()
                Log.i("FB Login", "ERROR")
            }
        })
    }


    //SIGN UP GOOGLE
    fun signUpGoogle(view: View) {

        // Only attaches the listener; the picker result arrives in onActivityResult with
        // GOOGLE_SIGNUP.
        view.setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, Constants.GOOGLE_SIGNUP)
        }
    }


    //SIGN IN GOOGLE
    fun signInGoogle(view: View) {
        view.setOnClickListener {
            // Check for existing Google Sign In account, if the user is already signed in
            // the GoogleSignInAccount will be non-null.
            val account = GoogleSignIn.getLastSignedInAccount(requireActivity())
            // Signs out any cached Google account before launching the sign-in intent, which
            // reports back with GOOGLE_SIGNIN.
            if(account != null) mGoogleSignInClient.signOut()

            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, Constants.GOOGLE_SIGNIN)
        }
    }

    private fun handleSignInResult(
        completedTask: Task<GoogleSignInAccount>,
        requestCode: Int
    ) {
        try {
            // Throws ApiException when Google sign-in failed or was cancelled; the catch at the
            // end logs its status code.
            val result = completedTask.getResult(ApiException::class.java)

            when(requestCode) {
                //SIGN UP GOOGLE
                Constants.GOOGLE_SIGNUP -> {
                    //GOOGLES SIGN IN - NO TOKEN
                    signViewModel.facebook_token = null


                    // Sign-up only needs the account's email for the check; no Google token is
                    // fetched on this path.
                    val map = appSettings.buildCheckUser(result?.email.toString())

                    //EMAIL  EXISTS
                    signUpViewModel.checkUser(map).observe(viewLifecycleOwner,
                        {
                            // Hides the check spinner when the server answers; success again means
                            // the email is taken.
                            view!!.findViewById<ProgressBar>(R.id.pbSignUpCheck).visibility = View.GONE
                            if (it.success) {
                                showError.showErrorDialog(activity as SignActivity, getString(R.string.error_title_oops), getString(R.string.email_exists))
                            } else {

                                //EMAIL
                                signViewModel.email = result?.email.toString()

                                //NAME
                                signViewModel.name = result?.displayName.toString()

                                //GOOGLE ID
                                signViewModel.google_id = result?.id

                                view?.let { view1 ->
                                    Navigation.findNavController(view1).navigate(R.id.action_signUpFragment_to_signUpSecondFragment)
                                }
                            }
                        })
                }
                //SIGN IN GOOGLE
                Constants.GOOGLE_SIGNIN -> {
                    // GoogleAuthUtil.getToken blocks on the network, so it runs off the main
                    // thread.
                    doAsync {
                        var token: String? = null

                        val email = result?.email
                        if (email != null) {
                            // Trades the account email for an OAuth2 access token with profile and
                            // email scopes; with no email the token stays null.
                            token = GoogleAuthUtil
                                    .getToken(
                                            IxvavikApp.instance,
                                            email, "oauth2:profile email")
                        }

                        // Back on the UI thread: hand the Google token to the view model and sign in
                        onComplete { fragment ->
                            fragment.signViewModel.facebook_token = null
                            // onComplete runs on the main thread, and only while the fragment is
                            // still referenced. Clearing the Facebook token makes the login
                            // request carry only the Google token.
                            fragment.signViewModel.google_token = token
                            fragment.view?.let { view -> fragment.socialSignIn(view) }
                        }
                    }
                }
            }

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e("SIGNUP GOOGLE", "signInResult:failed code=" + e.statusCode)

        }

    }

    //SOCIAL SIGN IN
    fun socialSignIn(view: View) {

            // Uses the fragment's own root view for the pbSignIn spinner, not the view passed in.
            this.view!!.findViewById<ProgressBar>(R.id.pbSignIn)?.visibility = View.VISIBLE

            // Both tokens go into one request; each caller has already set the other provider's
            // token to null.
            val map = appSettings.buildSocialLoginRequest(signViewModel.facebook_token, signViewModel.google_token)

            signUpViewModel.loginUser(map).observe(this,
                {
                    this@BaseSignFragment.view!!.findViewById<ProgressBar>(R.id.pbSignIn)?.visibility = View.GONE

                    // A null response matches no branch, so nothing happens beyond hiding the
                    // spinner.
                    when(it?.responseStatus) {
                        Response.STATUS_SUCCESS -> {
                            // On success the user is stored, then SignActivity is closed, which
                            // ends the sign flow.
                            storeUser(it)
                            (activity as SignActivity).finish()
                        }

                        Response.STATUS_FAILURE -> {
                            showError.showErrorDialog(activity as SignActivity,
                                getString(R.string.error_title_oops),
                                it.error?.error_message)

                            // Logging out of Facebook after a failed server login lets the next
                            // button tap start a fresh Facebook login.
                            LoginManager.getInstance().logOut()
                        }

                        // Handled the same way as a failure: the server's error message is shown
                        // and the Facebook session is cleared.
                        Response.STATUS_UNKNOWN -> {
                            showError.showErrorDialog(activity as SignActivity,
                                getString(R.string.error_title_oops),
                                it.error?.error_message)

                            LoginManager.getInstance().logOut()
                        }
                    }
                })

    }


}
