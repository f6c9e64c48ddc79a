/*
 * Shows a splash layout while it loads radio stations and, for a stored user, favourites through
 * view models scoped to the activity, then replaces itself with the station list. onViewCreated
 * hides the app bar and mini player and starts the stations observer. It then either starts the
 * favourites observer or marks favourites done at once when no user is stored. Each observer
 * callback sets its flag on success and failure alike, then calls isAllLoaded, which navigates
 * only when both flags are true.
 */
package com.ixvavik.android.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Response
import com.ixvavik.android.viewmodel.FavsViewModel
import com.ixvavik.android.viewmodel.HomeViewModel
import com.ixvavik.android.viewmodel.PodcastsViewModel
import com.ixvavik.android.viewmodel.RadioStationsViewModel

class SplashFragment : Fragment() {
    lateinit var accountManager: AccountManager


    /**
     * These view models are fetched from the activity, so the lists written here are shared with
     * later fragments that get the same models.
     */
    private lateinit var radioStationsViewModel: RadioStationsViewModel
    private lateinit var podcastViewModel: PodcastsViewModel
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var favsViewModel: FavsViewModel

    /**
     * Both flags are set on failure as well as success, so a failed request still lets the splash
     * move on.
     */
    private var radioStationListLoaded: Boolean = false
    private var favsListLoaded: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before the load calls, because their observers read homeViewModel and the
        // other models.
        initViewModels()
        loadRadioStations(view)
        (activity as MainActivity).appBarVisible(false)
        (activity as MainActivity).miniPlayerVisible(false)

        // This is assigned before loadFavs, because the favourites success callback stores the
        // list through accountManager.
        accountManager = AccountManager(context)

        // When no user is stored, favourites are never requested, so only the stations load holds
        // back navigation.
        if (accountManager.loadUser() != null)
            loadFavs(view)
        else
            favsListLoaded = true


    }

    private fun initViewModels() {
        radioStationsViewModel =
            ViewModelProviders.of(activity as MainActivity).get(RadioStationsViewModel::class.java)
        podcastViewModel =
            ViewModelProviders.of(activity as MainActivity).get(PodcastsViewModel::class.java)
        homeViewModel =
            ViewModelProviders.of(activity as MainActivity).get(HomeViewModel::class.java)
        favsViewModel =
            ViewModelProviders.of(activity as MainActivity).get(FavsViewModel::class.java)
    }

    private fun loadRadioStations(view: View) {

        homeViewModel.getStations().observe(this, Observer { model ->
            if (model?.responseStatus == Response.STATUS_SUCCESS) {
                radioStationsViewModel.radioStationsList.value = model.radioList
                radioStationListLoaded = true
                radioStationsViewModel.prepareOtherLists(model.radioList)
                isAllLoaded(view)
            } else {
                Log.e("AASDASD", "Lista Stations KO")
                radioStationListLoaded = true
                isAllLoaded(view)
            }
        })
    }

    private fun loadFavs(view: View) {

        homeViewModel.getFavs().observe(this, Observer { model ->
            if (model?.responseStatus == Response.STATUS_SUCCESS) {
                favsViewModel.favsList.value = model.favourites
                accountManager.setFavourite(model.favourites)
                favsListLoaded = true
                isAllLoaded(view)
            } else {
                Log.e("AASDASD", "Lista Stations KO")
                favsListLoaded = true
                isAllLoaded(view)
            }
        })
    }

    // Moves on to the station list once both stations and favourites are ready
    private fun isAllLoaded(view: View) {
        // When the fragment is resumed, queued fragment transactions are run first so that
        // isRemoving is current for the check below.
        if (isResumed) parentFragmentManager.executePendingTransactions()
        // The isRemoving check stops a second callback from replacing the fragment again once this
        // one is already being removed.
        if (radioStationListLoaded && favsListLoaded && !isRemoving) {
            (activity as MainActivity).replaceFragment(StationsFragment(), null, true)
        }
    }


}
