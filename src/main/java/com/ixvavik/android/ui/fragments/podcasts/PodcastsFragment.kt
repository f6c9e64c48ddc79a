/*
 * Shows podcasts in a two-column staggered grid, loaded page by page from the activity-scoped
 * PodcastsViewModel into one shared list that the adapter also holds. After each non-empty page
 * arrives, one extra item flagged isAd is appended to the list. Reaching the bottom of the
 * NestedScrollView loads the next page while page is below pagination.last_page. Pulling to
 * refresh clears the list and starts again at page 1. The inflated view is cached in rootView, so
 * setup and the first load run only once per fragment instance.
 */
package com.ixvavik.android.ui.fragments.podcasts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.Pagination
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.podcasts.PodcastsListAdapter
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.Response
import com.ixvavik.android.viewmodel.HomeViewModel
import com.ixvavik.android.viewmodel.PodcastsViewModel

class PodcastsFragment : Fragment() {

    private var rootView: View? = null

    /**
     * Last page requested; the scroll listener increments it and the refresh listener resets it to
     * 1.
     */
    private var page = 1
    private var nsHomePodcastsList: NestedScrollView? = null
    private var rvHomePodcastsList: RecyclerView? = null
    private var pbPodcastList: ProgressBar? = null

    private lateinit var podcastViewModel: PodcastsViewModel
    private lateinit var homeViewmodel: HomeViewModel
    /**
     * The adapter is given this same list instance, so changes here followed by
     * notifyDataSetChanged update the grid directly.
     */
    private var podcastsList: ArrayList<PodcastModel> = ArrayList<PodcastModel>()
    /**
     * Replaced by each successful response; its last_page bounds how far scrolling can page.
     */
    private var pagination = Pagination()
    private var srlHomePodcasts: SwipeRefreshLayout? = null
    private var accountManager : AccountManager? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the view is recreated, for example on returning from the back stack, the cached
        // view is returned as is and no data is fetched again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_podcasts, container, false)
            nsHomePodcastsList = rootView?.findViewById(R.id.nsHomePodcastsList)
            rvHomePodcastsList = rootView?.findViewById(R.id.rvHomePodcastsList)
            pbPodcastList = rootView?.findViewById(R.id.pbPodcastList)
            srlHomePodcasts = rootView?.findViewById(R.id.srlHomePodcasts)

            bindViewModel()
            configureAdapters()
            loadPodcasts(page)
        }

        // Created on every call, including calls that reuse the cached view.
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        srlHomePodcasts?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // Clears the list and notifies the adapter before reloading, so the grid never shows
            // stale items next to the fresh page 1.
            podcastsList.clear()
            rvHomePodcastsList?.adapter?.notifyDataSetChanged()
            page = 1
            loadPodcasts(1)
        })
    }

    private fun bindViewModel() {
        // Both ViewModels are obtained from the activity, so other fragments of MainActivity get
        // the same instances.
        podcastViewModel = ViewModelProviders.of(activity as MainActivity).get(PodcastsViewModel::class.java)
        homeViewmodel = ViewModelProviders.of(activity as MainActivity).get(HomeViewModel::class.java)
    }

    private fun configureAdapters() {
        rvHomePodcastsList?.let {
            it.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }
        rvHomePodcastsList?.let {
            it.adapter = PodcastsListAdapter(podcastsList, activity as MainActivity, object : PodcastsListAdapter.OnItemClickListener {
                override fun onItemClick(item: PodcastModel) {
                    val bundle = bundleOf(Constants.podcastId to item.id)
                    (activity as MainActivity).replaceFragment(PodcastDetailFragment(), bundle, true)
                }
            })
        }
        // With nested scrolling off, the outer NestedScrollView handles scrolling, and its scroll
        // position triggers the paging check below.
        rvHomePodcastsList?.isNestedScrollingEnabled = false

        // Load the next page once the scroll view reaches the bottom
        nsHomePodcastsList?.let { nsList ->
            nsList.viewTreeObserver.addOnScrollChangedListener {
                // The last child's bottom minus the visible height plus scroll offset is zero only
                // at the exact bottom; for example, bottom 2000, height 800 and scrollY 1200 give
                // 0 and load the next page.
                val view = nsList.getChildAt(nsList.childCount - 1) as View
                val diff = view.bottom - (nsList.height + nsList.scrollY)

                // The listener can fire many times at the bottom, and this check stops paging once
                // page reaches last_page.
                if (diff == 0 && page < pagination.last_page) {
                    page++
                    loadPodcasts(page)
                }
            }
        }
    }

    /**
     * The parameter shadows the page field, so refresh can pass 1 explicitly.
     */
    private fun loadPodcasts(page : Int) {

        pbPodcastList?.visibility = View.VISIBLE
        // Each call adds a new observer, using the fragment as lifecycle owner.
        podcastViewModel.getPodcasts(page).observe(this, Observer { body ->
            if (body?.responseStatus == Response.STATUS_SUCCESS) {

                pagination = body.pagination

                pbPodcastList?.visibility = View.GONE

                // An empty page adds nothing, not even the ad item.
                if (body.data.size > 0) {
                    // Data is appended rather than replaced, so pages accumulate; page 1 with 10
                    // podcasts leaves 11 entries, the last being the ad marker.
                    podcastsList.addAll(body.data)
                    val adItem = PodcastModel()
                    adItem.isAd = true
                    podcastsList.add(adItem)
                    rvHomePodcastsList?.adapter?.notifyDataSetChanged()
                }
            } else {
                pbPodcastList?.visibility = View.GONE
            }
            // Runs on success and failure alike, so a refresh spinner always stops.
            srlHomePodcasts?.isRefreshing = false;
        })
    }
}
