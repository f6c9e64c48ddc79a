/*
 * Shows a paged, pull-to-refresh list of comments for one radio station and opens a screen for
 * adding a comment. onViewCreated sets up the shared toolbar, the add button and an adapter bound
 * to commentList. onActivityCreated then reads the station id, loads page 1 and wires up refresh
 * and scroll paging. Each load observes the activity-scoped view model and appends successful
 * results to commentList, storing the returned pagination that gates the next page request.
 */
package com.ixvavik.android.ui.fragments.player

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixvavik.android.R
import com.ixvavik.android.model.CommentModel
import com.ixvavik.android.model.Pagination
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.player.CommentsAdapter
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.Response
import com.ixvavik.android.viewmodel.CommentsViewmodel
import org.jetbrains.anko.sdk27.coroutines.onClick

class CommentsFragment : Fragment() {

    /**
     * Taken from the hosting MainActivity, so the same instance is shared with other fragments of
     * that activity.
     */
    private lateinit var commentsViewModel: CommentsViewmodel
    private var accountManager: AccountManager? = null

    /**
     * Replaced by each successful response; the scroll listener compares it with page to decide
     * whether another page may be requested.
     */
    private var pagination = Pagination()
    /**
     * Last page requested; it advances only once pagination.current_page equals it, so at most one
     * next-page request is pending.
     */
    private var page = 1
    private var radioStationId: Int? = null
    /**
     * The adapter holds this same list instance, so it is changed in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    var commentList: ArrayList<CommentModel> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).appBarVisible(true)
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarTitle).text = getString(R.string.comments)

        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE

        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE

        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility = View.VISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility = View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility = View.GONE

        val btnAddComment: FloatingActionButton = requireView().findViewById(R.id.fabCommentsAdd)
        // Does nothing until onActivityCreated has read a non-null station id.
        btnAddComment.onClick {
            radioStationId?.let { radioStationId ->
                addNewComment(view, radioStationId)
            }
        }

        commentsViewModel = ViewModelProviders.of(activity as MainActivity).get(CommentsViewmodel::class.java)
        this.accountManager = AccountManager(context)

        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).onClick {
            (activity as MainActivity).popBackstack(null)
        }

        requireView().findViewById<RecyclerView>(R.id.rvComments).layoutManager = LinearLayoutManager(activity as Context)
        requireView().findViewById<RecyclerView>(R.id.rvComments).adapter = CommentsAdapter(commentsList = commentList, context = activity as MainActivity)
    }

    /**
     * Passes the station id under the same key this fragment reads from its own arguments.
     */
    private fun addNewComment(view: View, playingStationId: Int) {
        val bundle = Bundle()
        bundle.putInt(Constants.radioStationId, playingStationId)

        (activity as MainActivity).replaceFragment(AddCommentFragment(), bundle, true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bundle.getInt returns 0 when the key is absent, so the id is null only when there are no
        // arguments at all.
        radioStationId = arguments?.getInt(Constants.radioStationId)

        if (radioStationId != null) {
            radioStationId?.also {
                val stationId: Int = it

                // Cleared first because the fragment instance and this list can outlive its view,
                // and a repeated call would otherwise append page 1 twice.
                commentList.clear()
                loadComments(stationId = stationId, page = 1)


                // Resets page to 1 so that, once page 1 arrives and sets current_page to 1, the
                // scroll check can match again.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlComments).setOnRefreshListener {
                    commentList.clear()
                    requireView().findViewById<RecyclerView>(R.id.rvComments).adapter?.notifyDataSetChanged()
                    page = 1
                    loadComments(stationId = stationId, page = 1)
                }

                // Load the next page when scrolling down close to the end of the list
                requireView().findViewById<RecyclerView>(R.id.rvComments).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val totalVisibleItemCount = recyclerView.layoutManager?.childCount
                        val totalItemCount = recyclerView.layoutManager?.itemCount
                        val pastVisibleItems = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        // Triggers near the end, e.g. 8 children shown from position 10 of 20
                        // items gives 18 >= 18.
                        if ((totalVisibleItemCount!! + pastVisibleItems) >= (totalItemCount!! - 2)) {
                            // Only once the last page asked for has come, and while there are more
                            if (pastVisibleItems >= 0 && dy > 0 && page == pagination.current_page && page < pagination.last_page) {
                                page += 1
                                loadComments(stationId = stationId, page = page)
                            }
                        }
                    }
                })
            }
        }
    }

    private fun loadComments(stationId: Int, page: Int) {
        requireView().findViewById<ProgressBar>(R.id.pbCommentList).visibility = View.VISIBLE

        // Observed with the fragment as lifecycle owner; a null or failed response only hides the
        // progress bar and leaves the list and pagination unchanged.
        commentsViewModel.loadComments(stationId = stationId, page = page).observe(this, Observer { responseBody ->
            if (responseBody != null && responseBody.responseStatus == Response.STATUS_SUCCESS) {
                pagination = responseBody.pagination

                requireView().findViewById<ProgressBar>(R.id.pbCommentList).visibility = View.GONE

                // An empty page leaves the list as it is, but the pagination above has still been
                // updated.
                if (responseBody.data.isNotEmpty()) {
                    commentList.addAll(responseBody.data)
                    requireView().findViewById<RecyclerView>(R.id.rvComments).adapter?.notifyDataSetChanged()
                }

            } else {
                requireView().findViewById<ProgressBar>(R.id.pbCommentList).visibility = View.GONE

            }
            // Reached on success and on failure, so the refresh spinner always stops.
            requireView().findViewById<SwipeRefreshLayout>(R.id.srlComments).isRefreshing = false

        })
    }
}
