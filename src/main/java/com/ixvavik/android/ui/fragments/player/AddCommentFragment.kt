/*
 * Lets the user write a comment for a radio station and post it. On view creation it sets up the
 * activity's shared toolbar, hides the Post action, and attaches a text watcher that shows Post
 * only while the field has text. Once the activity exists it reads the station id from the
 * arguments and wires Post to postNewMessage. That method shows a spinner, sends the request
 * through the activity-scoped CommentsViewmodel, and returns to the previous screen on success.
 */
package com.ixvavik.android.ui.fragments.player

import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.util.AppSettings
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.Response
import com.ixvavik.android.viewmodel.CommentsViewmodel
import org.jetbrains.anko.sdk27.coroutines.onClick

class AddCommentFragment : Fragment() {

    /**
     * Turns the raw comment text into the request body sent by postNewMessage.
     */
    private val appSettings = AppSettings()
    /**
     * Null only when the fragment has no arguments: Bundle.getInt returns 0 when the key is
     * missing, so a bundle without the key gives 0, not null.
     */
    private var radioStationId: Int? = null
    private lateinit var commentsViewModel: CommentsViewmodel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        (activity as MainActivity).appBarVisible(true)
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text = getString(R.string.addComment)
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility = View.VISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility = View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility = View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).text = getString(R.string.post)

        // Scoped to the activity, so any fragment asking MainActivity for CommentsViewmodel gets
        // this same instance.
        commentsViewModel = ViewModelProviders.of(activity as MainActivity).get(CommentsViewmodel::class.java)

        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).onClick {
            (activity as MainActivity).popBackstack(null)

        }

        // The post action is only shown while there is comment text
        requireView().findViewById<EditText>(R.id.etAddNewComment).addTextChangedListener(object : TextWatcher {
            // Typing "a" shows Post; deleting back to "" hides it again.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) {
                        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility = View.VISIBLE
                    } else {
                        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility = View.GONE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Runs after onViewCreated, so Post is already hidden and labelled when its click handler is
     * attached here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        radioStationId = arguments?.getInt(Constants.radioStationId)

        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).onClick {
            // Without a station id, tapping Post does nothing.
            if (radioStationId != null) {
                postNewMessage(requireView().findViewById<EditText>(R.id.etAddNewComment).text.toString(), radioStationId!!, requireView())
            }
        }
    }

    private fun postNewMessage(comment: String, radioStationId: Int, view: View) {
        requireView().findViewById<ProgressBar>(R.id.pbAddComment).visibility = View.VISIBLE
        // Observed with the fragment as owner; a null response fails the status check and is
        // handled as a failure.
        commentsViewModel.postComment(appSettings.buildPostCommentRequest(comment), radioStationId).observe(this, Observer { response ->
            if (response?.responseStatus == Response.STATUS_SUCCESS) {

                requireView().findViewById<ProgressBar>(R.id.pbAddComment).visibility = View.GONE
                (activity as MainActivity).popBackstack(null)
            } else {
                // On failure the user stays on this screen with their text kept, so they can tap
                // Post again.
                requireView().findViewById<ProgressBar>(R.id.pbAddComment).visibility = View.GONE
            }
        })
    }
}
