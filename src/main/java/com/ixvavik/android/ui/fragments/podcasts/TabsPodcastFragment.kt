/*
 * Hosts the podcast section as two tabs, the podcast list and my episodes, in a ViewPager backed
 * by the child fragment manager. It also sets the activity toolbar to show only the podcast logo
 * and the home action. A tap on the activity's mini player opens the player in episode or station
 * mode, and the back key finishes the whole activity. onViewCreated prepares the toolbar and
 * accountManager, then onActivityCreated finds the pager views and wires pager, tabs and mini
 * player.
 */
package com.ixvavik.android.ui.fragments.podcasts

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.podcasts.PodcastViewPagerAdapter
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.viewmodel.SignViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class TabsPodcastFragment : Fragment() {

    private lateinit var signViewModel : SignViewModel
    private lateinit var tlPodcastTabs : TabLayout
    private lateinit var vpPodcastTabs : ViewPager
    private lateinit var accountManager: AccountManager
    private lateinit var lytMiniplayer : RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tabs_podcast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).setupAppbar()
        (activity as MainActivity).appBarVisible(true)
        (activity as MainActivity).setupMiniPlayer()
        // Only the podcast logo stays visible; the generic title and the other logos are hidden.
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.VISIBLE

        activity?.findViewById<Toolbar>(R.id.genericToolbar)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionHome)?.visibility = View.VISIBLE
        activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)?.visibility = View.GONE
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Obtained from the activity scope so it is shared with the activity's other fragments.
        signViewModel = ViewModelProviders.of(activity as MainActivity).get(SignViewModel::class.java)

        // Looked up through the activity's view hierarchy, so this fragment's layout must already
        // be attached when this runs.
        tlPodcastTabs = (activity as MainActivity).findViewById(R.id.tlPodcastTabs)
        vpPodcastTabs = (activity as MainActivity).findViewById(R.id.vpPodcastTabs)

        setupViewPager()
        // Must follow setupViewPager, because setupWithViewPager builds the tabs and their titles
        // from the adapter already set on the pager.
        setupTabs()
        // Runs after onViewCreated has initialised accountManager; calling it earlier would make
        // the click handler hit an uninitialised lateinit.
        setupMiniplayer()
    }

    private fun setupMiniplayer() {
        lytMiniplayer = (activity as MainActivity).findViewById(R.id.lytMiniplayer)

        lytMiniplayer.onClick {

            val bundle = Bundle()
            // A saved episode takes priority; the other saved item is cleared, so only the chosen
            // kind remains to resume.
            if(accountManager.loadLastEpisodePlayed() != null) {
                bundle.putInt(Constants.playerType, MusicType.EPISODE.type)
                accountManager.setLastStationPlayed(null)
            } else {
                bundle.putInt(Constants.playerType, MusicType.STATION.type)
                accountManager.setLastEpisodePlayed(null)
            }
            (activity as MainActivity).popUpFragment(RadioStationPlayer(), bundle)
            // The mini player is hidden while the popped-up full player is showing.
            lytMiniplayer.visibility = View.GONE
        }
    }



    private fun setupViewPager() {
        val adapter = PodcastViewPagerAdapter(childFragmentManager)
        // Tabs follow the order of addFragment calls, so the podcast list is the first tab.
        adapter.addFragment(PodcastsFragment(), getString(R.string.drawer_nav_podcast))
        adapter.addFragment(MyEpisodesFragment(), getString(R.string.drawer_nav_my_podcasts))
        vpPodcastTabs.adapter = adapter
    }


    private fun setupTabs() {
        tlPodcastTabs.setupWithViewPager(vpPodcastTabs)
        // Fixed mode gives both tabs an equal share of the width without scrolling.
        tlPodcastTabs.tabMode = TabLayout.MODE_FIXED
    }

    override fun onResume() {
        super.onResume()
        // The root view must be focusable and focused, or it never receives the back key event.
        this.view?.isFocusableInTouchMode = true
        this.view?.requestFocus()
        // Only ACTION_UP of back is consumed, so one press finishes the activity once instead of
        // popping the back stack; other keys return false and pass on.
        this.view?.setOnKeyListener { _, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                (activity as MainActivity).finish()
                return@setOnKeyListener true
            }
            false
        }
    }


}
