/*
 * Drives the radio home screen: a vertical list of all stations plus horizontal favourites,
 * recent, featured and popular rows. The fragment hands its lists to the adapters once, then
 * refills them in place and calls notifyDataSetChanged when the activity-scoped view models emit.
 * Favourites come from filtering the loaded stations by id, so they depend on the stations list.
 * Tapping a station, or a matching deep link, records it, updates the shared view model and opens
 * the player, and the activity's mini player reopens the last played item.
 */
package com.ixvavik.android.ui.fragments.stations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.DeepLinkDataModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.stations.HomeFavStationsListAdapter
import com.ixvavik.android.ui.adapters.stations.HomeStationsListAdapter
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.viewmodel.CommonViewModel
import com.ixvavik.android.viewmodel.FavsViewModel
import com.ixvavik.android.viewmodel.RadioStationsViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class StationsFragment : Fragment(), HomeStationsListAdapter.OnItemClickListener,
    HomeFavStationsListAdapter.OnItemClickListener {

    private lateinit var radioStationsViewModel: RadioStationsViewModel
    private lateinit var favsViewModel: FavsViewModel
    private lateinit var commonViewModel: CommonViewModel
    private lateinit var accountManager: AccountManager
    private lateinit var lytMiniplayer: RelativeLayout

    /**
     * The adapters keep references to these lists, so they are cleared and refilled, never
     * replaced.
     */
    private val stations = arrayListOf<RadioStationModel>()
    private val recentStations = arrayListOf<RadioStationModel>()
    private val favStations = arrayListOf<RadioStationModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).setupAppbar()
        (activity as MainActivity).appBarVisible(true)
        (activity as MainActivity).setupMiniPlayer()
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE

        activity?.findViewById<Toolbar>(R.id.genericToolbar)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionHome)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)?.visibility = View.GONE
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)

        // Taken from the activity, so these view models are shared with other fragments of
        // MainActivity and outlive this fragment's view.
        radioStationsViewModel =
            ViewModelProviders.of(activity as MainActivity).get(RadioStationsViewModel::class.java)
        favsViewModel = ViewModelProviders.of(activity as MainActivity).get(FavsViewModel::class.java)
        commonViewModel = ViewModelProviders.of(activity as MainActivity).get(CommonViewModel::class.java)

        // The adapters are attached before the observers below are registered, so every update
        // finds an adapter to notify.
        setupLists(view)
        setupMiniplayer()

        // Favourites are recomputed after each stations update because showFavs filters stations.
        // If the view model has no favourites yet, the ids stored by AccountManager are used.
        radioStationsViewModel.radioStationsList.observe(viewLifecycleOwner, Observer {
            stations.clear()
            stations.addAll(it ?: arrayListOf())
            view.findViewById<RecyclerView>(R.id.rvHomeStationsList).adapter?.notifyDataSetChanged()
            showFavs(favsViewModel.favsList.value ?: accountManager.getFavourites())
        })
        // A null favourites value empties the row.
        favsViewModel.favsList.observe(viewLifecycleOwner, Observer { showFavs(it ?: arrayListOf()) })
        radioStationsViewModel.recentStationsPlayed.observe(viewLifecycleOwner, Observer { showRecent(it) })
        commonViewModel.deepLinkData.observe(viewLifecycleOwner, deepLink)
    }

    /**
     * The recent row is seeded from stored history so it shows before the view model emits. The
     * featured and popular rows use the view model's own ArrayLists, so those adapters show
     * whatever the view model puts in them.
     */
    private fun setupLists(view: View) {
        recentStations.clear()
        recentStations.addAll(accountManager.getRecentPlayed())

        view.findViewById<RecyclerView>(R.id.rvHomeStationsList).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = HomeStationsListAdapter(stations, activity as MainActivity, this@StationsFragment)
        }
        setupHorizontalList(view.findViewById(R.id.rvHomeFavList), favStations, HomeFavStationsListAdapter.itemType.FAV.type)
        setupHorizontalList(view.findViewById(R.id.rvHomeRecentList), recentStations, HomeFavStationsListAdapter.itemType.RECENT.type)
        setupHorizontalList(
            view.findViewById(R.id.rvHomeFeaturedList),
            radioStationsViewModel.featuredStationsList,
            HomeFavStationsListAdapter.itemType.FEATURED.type
        )
        setupHorizontalList(
            view.findViewById(R.id.rvHomePopularList),
            radioStationsViewModel.mostPopularStationsList,
            HomeFavStationsListAdapter.itemType.POPULAR.type
        )
    }

    private fun setupHorizontalList(list: RecyclerView, stationList: ArrayList<RadioStationModel>, type: Int) {
        list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = HomeFavStationsListAdapter(stationList, activity as MainActivity, type, this)
    }

    // Favourites are kept as station ids
    private fun showFavs(favs: ArrayList<Int>) {
        favStations.clear()
        // The row keeps the order of stations, not of favs, and ids that match no loaded station
        // are dropped: favs [5, 2] over stations 1 to 6 gives stations 2 then 5.
        favStations.addAll(stations.filter { favs.contains(it.id) })
        // view? is null once the fragment's view is gone, which turns the notify into a no-op.
        view?.findViewById<RecyclerView>(R.id.rvHomeFavList)?.adapter?.notifyDataSetChanged()
    }

    private fun showRecent(recent: ArrayList<RadioStationModel>?) {
        recentStations.clear()
        // A null list from the view model empties the recent row.
        recentStations.addAll(recent ?: arrayListOf())
        view?.findViewById<RecyclerView>(R.id.rvHomeRecentList)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Acts only on radio-station links, whose extra value is read as a station id. This runs only
     * when deepLinkData changes, so a link that matches no loaded station at that moment opens
     * nothing.
     */
    private val deepLink = Observer<DeepLinkDataModel> {
        if (it != null && it.deepLinkValue == Constants.RADIO_STATION) {
            val station = stations.firstOrNull { station -> station.id == it.deepExtraValue?.toIntOrNull() }
            if (station != null) {
                commonViewModel.deepLinkInitiated = true
                onItemClick(station)
            }
        }
    }

    /**
     * Clearing the last episode matters, because the mini player click below treats any stored
     * episode as the current item.
     */
    override fun onItemClick(radioStationModel: RadioStationModel) {
        accountManager.setLastEpisodePlayed(null)
        accountManager.setLastStationPlayed(radioStationModel)
        radioStationsViewModel.playingStation.value = radioStationModel
        // A station without an id is still played, but no play is recorded.
        radioStationModel.id?.let { radioStationsViewModel.stationPlayed(it) }
        val bundle = Bundle()
        // The player type tells RadioStationPlayer to open in station mode rather than episode
        // mode.
        bundle.putInt(Constants.playerType, MusicType.STATION.type)

        (activity as MainActivity).popUpFragment(RadioStationPlayer(), bundle)
        (activity as MainActivity).setDataSource(radioStationModel, true)
    }

    /**
     * lytMiniplayer belongs to the activity, so each new view of this fragment replaces its click
     * listener. On a click, a stored last episode wins and clears the last station; otherwise the
     * station is chosen and the episode cleared. The mini player is then hidden while the player
     * is shown.
     */
    private fun setupMiniplayer() {
        lytMiniplayer = (activity as MainActivity).findViewById(R.id.lytMiniplayer)

        lytMiniplayer.onClick {
            val bundle = Bundle()
            if (accountManager.loadLastEpisodePlayed() != null) {
                bundle.putInt(Constants.playerType, MusicType.EPISODE.type)
                accountManager.setLastStationPlayed(null)
            } else {
                bundle.putInt(Constants.playerType, MusicType.STATION.type)
                accountManager.setLastEpisodePlayed(null)
            }
            (activity as MainActivity).popUpFragment(RadioStationPlayer(), bundle)
            lytMiniplayer.visibility = View.GONE
        }
    }
}
