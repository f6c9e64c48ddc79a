/*
 * Robolectric tests for the sign-in and sign-up flow in SignActivity and for the account, news and
 * legal screens. signFlow opens home and returns the SignActivity the harness reports as started.
 * The small helpers move between sign screens and wait on harness.signScreen. pickResult answers
 * the most recent activity started for a result, such as a Google or Facebook picker, with a
 * chosen result code and intent. Field errors are read from TextInputLayouts and server refusals
 * from the latest AlertDialog. Calls to the test API such as check-user and login confirm what the
 * app sent to the server.
 */
package com.ixvavik.android

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.ui.fragments.LocationSearchFragment
import com.ixvavik.android.ui.fragments.NewsFragment
import com.ixvavik.android.ui.fragments.account.AccountDetailsFragment
import com.ixvavik.android.ui.fragments.account.AccountFragment
import com.ixvavik.android.ui.fragments.account.TermsAndConditionsFragmentAccount
import com.ixvavik.android.ui.fragments.sign.SignInFragment
import com.ixvavik.android.ui.fragments.sign.SignUpFragment
import com.ixvavik.android.ui.fragments.sign.SignUpSecondFragment
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    private fun signFlow(): SignActivity {
        harness.home()
        return harness.signFlow()
    }

    /**
     * The safe cast gives null when the latest dialog is missing or is not an AlertDialog, so
     * waits on it keep polling.
     */
    private fun errorShown() =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * A null result means the field currently shows no error.
     */
    private fun error(id: Int, sign: SignActivity) = (harness.view(id, sign) as TextInputLayout).error?.toString()

    private fun toSignUp(sign: SignActivity) {
        harness.click(R.id.btnSignUp, sign)
        harness.waitFor("sign up") { harness.signScreen(sign) is SignUpFragment }
    }

    /**
     * The password "secret99" is long enough to pass the form check that rejects "123" in another
     * test.
     */
    private fun toSecondStep(sign: SignActivity, email: String) {
        toSignUp(sign)
        harness.type(R.id.etSignUpEmail, email, sign)
        harness.type(R.id.etSignUpPass, "secret99", sign)
        harness.click(R.id.btnSignUpContinue, sign)
        harness.waitFor("second step") { harness.signScreen(sign) is SignUpSecondFragment }
    }

    private fun toSignIn(sign: SignActivity) {
        harness.click(R.id.btnSignIn, sign)
        harness.waitFor("sign in") { harness.signScreen(sign) is SignInFragment }
    }

    /**
     * nextStartedActivityForResult takes the latest intent started for a result, and receiveResult
     * answers it with the given code and data. This mimics the picker closing, and idling lets the
     * flow react.
     */
    private fun pickResult(sign: SignActivity, resultCode: Int, data: Intent?) {
        val picker = shadowOf(sign).nextStartedActivityForResult
        shadowOf(sign).receiveResult(picker.intent, resultCode, data)
        harness.idle()
    }

    /**
     * The complete sign-up path. The terms link is opened and closed, and filtering the country
     * list with "spai" leaves one entry, which sets the prefix to +34. Submitting must close the
     * flow and store the user with country ES. It must also subscribe the ES topic, log
     * COMPLETE_REGISTRATION, and make check-user succeed on the server.
     */
    @Test
    fun signUpRegistersTheNewAccountAndClosesTheFlow() {
        val sign = signFlow()
        toSecondStep(sign, "nuevo@example.com")
        val terms = harness.view(R.id.tvSignUpTerms, sign) as TextView
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)[0].onClick(terms)
        harness.waitFor("terms") { harness.signScreen(sign) is TermsAndConditionsFragmentAccount }
        harness.click(R.id.termsToolbarActionLeft, sign)
        harness.waitFor("second step") { harness.signScreen(sign) is SignUpSecondFragment }

        harness.type(R.id.etSignUpUserName, "Nuevo Usuario", sign)
        harness.type(R.id.etSignUpPhone, "600222333", sign)
        harness.click(R.id.etSignUpLocation, sign)
        harness.waitFor("countries") { harness.signScreen(sign) is LocationSearchFragment }
        harness.type(R.id.etLocationSearch, "spai", sign)
        val countries = harness.view(R.id.rvLocationSearchResults, sign) as RecyclerView
        harness.waitFor("filtered") { countries.adapter!!.itemCount == 1 }
        // The country list lives in the sign activity's window, so its rows are searched under
        // that activity's decor view.
        harness.row(R.id.rvLocationSearchResults, 0, sign.window.decorView).performClick()
        harness.waitFor("second step") { harness.signScreen(sign) is SignUpSecondFragment }
        assertEquals("+34", harness.text(R.id.etSignUpPhonePrefix, sign))

        harness.click(R.id.btnSignUpSignUp, sign)
        harness.waitFor("flow closed") { sign.isFinishing }
        val user = harness.accountManager.loadUser()!!.user!!
        assertEquals("nuevo@example.com" to "ES", user.email to user.country)
        assertTrue(FirebaseMessaging.getInstance().topics.contains("ES"))
        assertEquals(AFInAppEventType.COMPLETE_REGISTRATION, AppsFlyerLib.getInstance().events.last().first)
        assertTrue(harness.api("check-user", mapOf("email" to "nuevo@example.com")).asJsonObject["success"].asBoolean)
    }

    @Test
    fun socialAccountsComeOnlyFromTheActivityResult() {
        val sign = signFlow()
        toSignUp(sign)
        harness.click(R.id.btnGoogleSignUp, sign)
        // A cancelled result carries no account, so the sign-up screen must stay as it was.
        pickResult(sign, Activity.RESULT_CANCELED, null)
        assertTrue(harness.signScreen(sign) is SignUpFragment)
        harness.click(R.id.btnGoogleSignUp, sign)
        // Only the extras in the returned intent supply the Google account, and the display name
        // must prefill the user name on the second step.
        pickResult(sign, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "gina@example.com")
            .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Gina Ruiz")
            .putExtra(GoogleSignInAccount.EXTRA_ID, "g-123"))
        harness.waitFor("second step") { harness.signScreen(sign) is SignUpSecondFragment }
        assertEquals("Gina Ruiz", harness.text(R.id.etSignUpUserName, sign))

        sign.onBackPressed()
        // Two back presses leave the second step and then the sign-up screen, returning to the
        // start of the flow.
        sign.onBackPressed()
        harness.waitFor("start") { harness.signScreen(sign) !is SignUpFragment && harness.signScreen(sign) !is SignUpSecondFragment }
        toSignIn(sign)
        harness.click(R.id.btnFBSignIn, sign)
        pickResult(sign, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
            .putExtra(LoginManager.EXTRA_ID, "fb-1")
            .putExtra(LoginManager.EXTRA_FIRST_NAME, "Fede")
            .putExtra(LoginManager.EXTRA_LAST_NAME, "Gil")
            .putExtra(LoginManager.EXTRA_EMAIL, "fede@example.com"))
        // The Facebook result reaches the server, which refuses it; the error dialog shows its
        // message and no user is stored.
        harness.waitFor("refusal") { errorShown() == "Could not verify the social account" }
        assertNull(harness.accountManager.loadUser())
    }

    /**
     * The back press comes right after the Google result, before the account check answers. After
     * half a second and idling, the late answer must not bring back a sign-up screen.
     */
    @Test
    fun anAccountCheckAnsweredAfterLeavingTheSignUpIsIgnored() {
        val sign = signFlow()
        toSignUp(sign)
        harness.click(R.id.btnGoogleSignUp, sign)
        val picker = shadowOf(sign).nextStartedActivityForResult
        shadowOf(sign).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "gina@example.com")
            .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Gina Ruiz"))
        sign.onBackPressed()
        Thread.sleep(500)
        harness.idle()
        assertTrue(harness.signScreen(sign) !is SignUpFragment && harness.signScreen(sign) !is SignUpSecondFragment)
    }

    @Test
    fun signInChecksTheCredentialsOnTheServer() {
        val first = signFlow()
        harness.click(R.id.tvSkip, first)
        // Skip closes the flow at once, before the account drawer item opens a fresh one.
        assertTrue(first.isFinishing)

        harness.openDrawerItem(R.id.nav_account)
        val sign = harness.signFlow()
        toSignIn(sign)
        harness.type(R.id.etSignInEmail, "ana@example.com", sign)
        harness.type(R.id.etSignInPass, "wrongpass", sign)
        harness.click(R.id.btnSignInLogin, sign)
        // The wrong password reaches the server, and its refusal message is shown as it was sent.
        harness.waitFor("refusal") { errorShown() == "These credentials do not match our records." }

        harness.click(R.id.tvSignInForgot, sign)
        val browser = shadowOf(sign).nextStartedActivity
        // The forgot-password link opens the reset page in a browser through an ACTION_VIEW
        // intent.
        assertEquals(Intent.ACTION_VIEW to "https://www.music-app.example/password/reset", browser.action to browser.dataString)

        harness.type(R.id.etSignInPass, "secret12", sign)
        harness.click(R.id.btnSignInLogin, sign)
        harness.waitFor("flow closed") { sign.isFinishing }
        assertEquals("ana@example.com", harness.accountManager.loadUser()!!.user!!.email)
        // The last AppsFlyer event must be af_login with exactly this value map.
        assertEquals("af_login" to mapOf("login" to "Account login"), AppsFlyerLib.getInstance().events.last())
    }

    @Test
    fun theFormsRejectBadInput() {
        val sign = signFlow()
        toSignIn(sign)
        harness.type(R.id.etSignInEmail, "ana@", sign)
        harness.click(R.id.btnSignInLogin, sign)
        // "ana@" fails the email check before any request is made.
        assertEquals(harness.app.getString(R.string.invalidEmail), error(R.id.tilSignInEmail, sign))
        harness.type(R.id.etSignInEmail, "ana@example.com", sign)
        harness.type(R.id.etSignInPass, "123", sign)
        harness.click(R.id.btnSignInLogin, sign)
        assertEquals(harness.app.getString(R.string.shortPass), error(R.id.tilSignInPass, sign))

        // Back leaves sign in for the start screen, from which the sign-up path is taken.
        sign.onBackPressed()
        harness.idle()
        toSecondStep(sign, "otra@example.com")
        harness.type(R.id.etSignUpUserName, "", sign)
        harness.click(R.id.btnSignUpSignUp, sign)
        assertEquals(harness.app.getString(R.string.shortName), error(R.id.tilSignUpUserName, sign))
        harness.type(R.id.etSignUpUserName, "Otra", sign)
        harness.type(R.id.etSignUpPhone, "12ab!!", sign)
        harness.click(R.id.btnSignUpSignUp, sign)
        // A valid name clears its earlier error, while the bad phone keeps an error on its own
        // field.
        assertEquals(null, error(R.id.tilSignUpUserName, sign))
        assertTrue(error(R.id.tilSignUpPhone, sign) != null)
        // check-user still fails for this email, which shows the rejected form never registered
        // the account.
        assertFalse(harness.api("check-user", mapOf("email" to "otra@example.com")).asJsonObject["success"].asBoolean)
    }

    @Test
    fun theAccountShowsTheUserSavesItsDetailsAndLogsOut() {
        // The user is signed in, then the account screen shows initials AN for "Ana Lopez" and
        // prefills name, phone and country. A saved name change must reach both local storage and
        // the server's login answer. Logging out returns to the stations screen, clears the stored
        // user and drops the ES topic.
        harness.signIn()
        harness.home()
        harness.openDrawerItem(R.id.nav_account)
        harness.waitForFragment<AccountFragment>()
        assertEquals("AN", harness.text(R.id.tvAccountInitials))

        harness.click(R.id.rlAccoutDetails)
        harness.waitForFragment<AccountDetailsFragment>()
        assertEquals(listOf("Ana Lopez", "600111222", "Spain"), listOf(R.id.etUserName, R.id.etUserPhone, R.id.etUserLocation).map { harness.text(it) })
        assertEquals(View.VISIBLE, harness.view(R.id.rlAccoutDetailsPass).visibility)
        harness.type(R.id.etUserName, "Ana Maria Lopez")
        harness.click(R.id.genericToolbarAction)
        harness.waitForFragment<AccountFragment>()
        assertEquals("Ana Maria Lopez", harness.accountManager.loadUser()!!.user!!.name)
        val login = harness.api("login", mapOf("email" to "ana@example.com", "password" to "secret12"))
        assertEquals("Ana Maria Lopez", login.asJsonObject["user"].asJsonObject["name"].asString)

        // A new password is saved with the phone; a one-letter name is its own initial
        harness.click(R.id.rlAccoutDetails)
        harness.waitForFragment<AccountDetailsFragment>()
        harness.type(R.id.etUserName, "A")
        harness.type(R.id.etUserPass, "newpass12")
        harness.type(R.id.etUserPhone, "600999888")
        harness.click(R.id.genericToolbarAction)
        harness.waitForFragment<AccountFragment>()
        assertEquals("A", harness.text(R.id.tvAccountInitials))
        // Logging in with the new password succeeds only if it was saved, and the answer must
        // carry the phone sent with it.
        val user = harness.api("login", mapOf("email" to "ana@example.com", "password" to "newpass12")).asJsonObject["user"].asJsonObject
        assertEquals("600999888", user["phone"].asString)

        harness.click(R.id.rlAccoutLogOut)
        harness.waitForFragment<StationsFragment>()
        assertNull(harness.accountManager.loadUser())
        assertFalse(FirebaseMessaging.getInstance().topics.contains("ES"))
    }

    @Test
    fun newsTermsAndPrivacyLoadTheirPages() {
        harness.signIn()
        harness.home()
        // lastLoadedUrl is Robolectric's record of the last URL given to the WebView, so each page
        // is checked without any network access.
        fun loaded(id: Int) = shadowOf(harness.view(id) as WebView).lastLoadedUrl
        harness.openDrawerItem(R.id.nav_news)
        harness.waitForFragment<NewsFragment>()
        assertEquals(harness.app.getString(R.string.news_url), loaded(R.id.wvNews))

        harness.openDrawerItem(R.id.nav_account)
        harness.waitForFragment<AccountFragment>()
        harness.click(R.id.rlAccoutTOS)
        harness.waitForFragment<TermsAndConditionsFragmentAccount>()
        assertEquals(harness.app.getString(R.string.terms_url), loaded(R.id.wvTermsAndConditions))
        // Popping the back stack returns to the account screen so the privacy link can be opened
        // in the same terms view.
        harness.activity.popBackstack(null)
        harness.waitForFragment<AccountFragment>()
        harness.click(R.id.rlAccoutPrivacy)
        harness.waitForFragment<TermsAndConditionsFragmentAccount>()
        assertEquals(harness.app.getString(R.string.privacy_url), loaded(R.id.wvTermsAndConditions))
    }
}
