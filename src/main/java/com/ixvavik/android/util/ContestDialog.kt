/*
 * Shows a contest popup as an AlertDialog whose title and content come from the public fields,
 * which must be set before the dialog is created. Enter notifies the RadioStationPlayer passed to
 * setListener and then dismisses; Dismiss only closes the dialog. The terms and privacy phrases
 * inside the TOS text view become accent-coloured links. Each link opens
 * TermsAndConditionsFragmentAccount in MainActivity and closes the dialog.
 */
package com.ixvavik.android.util

import android.app.Dialog
import android.os.Bundle
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.fragments.account.TermsAndConditionsFragmentAccount
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer

import org.jetbrains.anko.sdk27.coroutines.onClick

class ContestDialog : DialogFragment() {

    /**
     * Stays null until setListener is called; until then, Enter just dismisses without notifying
     * anyone.
     */
    private var mListener: RadioStationPlayer? = null
    var tvContestPopupEnter: TextView? = null
    var title: String = ""
    var content: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Casts the host activity, so this only works when shown from MainActivity. The layout is
        // inflated without a parent because the builder attaches it through setView.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as MainActivity)
        val inflater = (activity as MainActivity).layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_contest_layout, null)

        dialogView.findViewById<TextView>(R.id.tvContestPopupTitle).text = title
        dialogView.findViewById<TextView>(R.id.tvContestPopupContent).text = content


        dialogView.findViewById<TextView>(R.id.tvContestPopupDismiss).onClick {
            dismiss()
        }
        dialogView.findViewById<TextView>(R.id.tvContestPopupEnter).onClick {
            mListener?.enterClickListener()
            dismiss()
        }

        setLinksToTosAndPrivacyPolicy(dialogView.findViewById(R.id.tvContestPopupTOS))

        builder.setView(dialogView)
        return builder.create()
    }

    /**
     * Links are found by a plain text search for each localized phrase in the view's current text,
     * so a phrase that is not in the layout string gets no link. Both spans share one Bundle, and
     * each click overwrites LEGALTYPE before opening the page.
     */
    private fun setLinksToTosAndPrivacyPolicy(tvContestPopupTOS: TextView) {
        val arg = Bundle()

        val text = tvContestPopupTOS.text
        val terms = getString(R.string.terms_amd_conditions)
        val txtStart = text.indexOf(terms)
        val txtEnd = txtStart + terms.length
        tvContestPopupTOS.movementMethod = LinkMovementMethod.getInstance()


        // Setting the text again as SPANNABLE makes the view hold a Spannable, which the casts
        // below rely on. Indexes taken from the earlier text stay valid because the characters are
        // unchanged.
        tvContestPopupTOS.setText(text, TextView.BufferType.SPANNABLE)

        val span = tvContestPopupTOS.text as Spannable
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                arg.putString(Constants.LEGALTYPE, Constants.TERMS)
                (activity as MainActivity).popUpFragment(TermsAndConditionsFragmentAccount(), arg)
                dismiss()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(IxvavikApp.instance, R.color.colorAccent)
                ds.isUnderlineText = false
            }
        }
        // indexOf returns -1 when the phrase is missing, so the span is applied only when it was
        // found. For example, a 5-character phrase found at 10 spans 10 to 15, with the end
        // exclusive.
        if (txtStart >= 0) {
            span.setSpan(clickableSpan, txtStart, txtEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        val privacy = getString(R.string.privacy_policy)
        val privacyStart = text.indexOf(privacy)
        val privacyEnd = privacyStart + privacy.length
        val spanPrivacy = tvContestPopupTOS.text as Spannable
        val clickableSpanPrivacy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                arg.putString(Constants.LEGALTYPE, Constants.PRIVACY)
                (activity as MainActivity).popUpFragment(TermsAndConditionsFragmentAccount(), arg)
                dismiss()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(IxvavikApp.instance, R.color.colorAccent)
                ds.isUnderlineText = false
            }
        }
        if (privacyStart >= 0) {
            spanPrivacy.setSpan(clickableSpanPrivacy, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        }
    }

    /**
     * Callback for the contest "enter" button.
     */
    interface enterClickListener {
        fun enterClickListener()
    }


    fun setListener(listener: RadioStationPlayer) {
        mListener = listener
    }
}
