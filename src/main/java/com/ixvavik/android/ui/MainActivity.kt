/*
 * Hosts the app's main screen: fragments swap inside flMainFrame, driven by the navigation drawer,
 * by deep-link broadcasts and by a station id passed in the launch intent. It starts PlayerService
 * with a pending result, and player events come back through onActivityResult into handlePlayers.
 * handlePlayers turns those events into view model values, play/pause icons, saved last-played
 * state and analytics events. The activity also binds to the service between onStart and onStop,
 * and the PlayerControls calls go through that binding. The mini player shows whichever station or
 * episode accountManager last recorded; a station wins over an episode, and the other one is
 * cleared.
 */
package com.ixvavik.android.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.DeepLinkDataModel
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.services.player.PlayerControls
import com.ixvavik.android.services.player.PlayerService
import com.ixvavik.android.ui.fragments.NewsFragment
import com.ixvavik.android.ui.fragments.SplashFragment
import com.ixvavik.android.ui.fragments.account.AccountFragment
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.podcasts.PodcastDetailFragment
import com.ixvavik.android.ui.fragments.podcasts.TabsPodcastFragment
import com.ixvavik.android.ui.fragments.search.SearchFragment
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.logAppsFlyerInAppEvent
import com.ixvavik.android.util.submitAppsFlyerInAppEvent
import com.ixvavik.android.viewmodel.CommonViewModel
import com.ixvavik.android.viewmodel.FavsViewModel
import com.ixvavik.android.viewmodel.HomeViewModel
import com.ixvavik.android.viewmodel.PodcastsViewModel
import com.ixvavik.android.viewmodel.RadioStationsViewModel

import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The PlayerControls methods below forward to the bound service with a safe call, so each one does
 * nothing until onServiceConnected has set mService.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener, PlayerControls {

    private lateinit var radioStationsViewModel: RadioStationsViewModel
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var favsViewModel: FavsViewModel
    private lateinit var podcastViewModel: PodcastsViewModel
    private lateinit var accountManager: AccountManager
    private lateinit var commonViewModel: CommonViewModel
    /**
     * Set by mConnection when the bind in onStart succeeds; isPlaying() returns null while this is
     * null.
     */
    var mService: PlayerService? = null
    var mBound: Boolean = false
    private var mediaTitle: String? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Replaced by the successful response in loadRadioStations, and searched by getStationWithId.
     */
    var stationsList = arrayListOf<RadioStationModel>()
    /**
     * Each onNext fires the Realm insert wired up in insertEpisodeToRealmCall; a PublishSubject
     * only delivers emissions made after that subscription exists.
     */
    private val insertTrigger = PublishSubject.create<Unit>()
    /**
     * -1 means no station was requested; onResume fills this from the launch intent.
     */
    var station_id: Int = -1

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 matches the pending result created in startPlayerService, so only
        // player-service results with code 200 reach handlePlayers.
        if (requestCode == 100 && resultCode == 200) {
            handlePlayers(data)
        }
    }

    fun launchSignFlow() {
        val intent = Intent(this, SignActivity::class.java)
        startActivityForResult(intent, Constants.SIGNREQUESTCODE)
    }

    /**
     * ViewModelProviders scopes each view model to this activity, so calling this again from
     * onResume returns the same instances. It also wires the episode insert pipeline, so
     * insertTrigger has a subscriber before any pause event arrives.
     */
    private fun initViewModels() {
        radioStationsViewModel = ViewModelProviders.of(this).get(RadioStationsViewModel::class.java)
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        favsViewModel = ViewModelProviders.of(this).get(FavsViewModel::class.java)
        podcastViewModel = ViewModelProviders.of(this).get(PodcastsViewModel::class.java)
        commonViewModel = ViewModelProvider(this).get(CommonViewModel::class.java)
        insertEpisodeToRealmCall()
    }

    private fun loadRadioStations() {
        // On success, the list is stored first so getStationWithId can pick the requested station
        // before RadioStationPlayer opens. The player is then opened as a pop-up with playerType
        // set to STATION.
        homeViewModel.getStations().observe(this, Observer { response ->
            if (response?.responseStatus == Response.STATUS_SUCCESS) {
                stationsList = response.radioList
                getStationWithId(station_id)
                val bundle = Bundle()
                bundle.putInt(Constants.playerType, MusicType.STATION.type)

                popUpFragment(RadioStationPlayer(), bundle)
            } else {
                Log.e("AASDASD", "Lista Stations KO")
            }

        })
    }

    fun loadFavs() {
        // Publishes the favourites to favsViewModel for observing fragments and also hands them to
        // accountManager.
        homeViewModel.getFavs().observe(this, Observer { response ->
            if (response?.responseStatus == Response.STATUS_SUCCESS) {
                favsViewModel.favsList.value = response.favourites
                accountManager.setFavourite(response.favourites)
            } else {
                Log.e("AASDASD", "Lista Stations KO")
            }
        })
    }

    /**
     * Reads the "action" string extra and updates UI and state to match; a null intent or an
     * unknown action is ignored. Icons are looked up with nullable findViewById because the
     * full-player controls exist only while that fragment is on screen.
     */
    private fun handlePlayers(data: Intent?) {
        if (data != null) {
            when (data.getStringExtra("action")) {
                PlayerService.ACTION_PLAY_SERVICE -> {
                    findViewById<ImageView?>(R.id.ivMiniplayerPlay)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, R.drawable.ic_pause
                        )
                    )
                    findViewById<ImageView?>(R.id.ivPlayerControlsPlay)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, R.drawable.ic_pause
                        )
                    )
                }
                PlayerService.ACTION_PAUSE_SERVICE -> {
                    findViewById<ImageView?>(R.id.ivMiniplayerPlay)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, R.drawable.ic_round_play_circle
                        )
                    )
                    findViewById<ImageView?>(R.id.ivPlayerControlsPlay)?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this, R.drawable.ic_round_play_circle
                        )
                    )
                    // On pause, the position in the pause extra becomes the episode's
                    // current_position. The episode is recorded as last played and the last
                    // station is cleared, so the next setupMiniPlayer restores this episode. An
                    // insert is then triggered and a minutes event is sent.
                    if (data.extras != null) {
                        // An id of 0 means no episode is loaded in the view model, so the last
                        // episode saved in accountManager is used instead. If that is also null,
                        // nothing is recorded for this pause.
                        if (podcastViewModel.episodeModel.id != 0) {
                            podcastViewModel.episodeModel.current_position =
                                data.extras?.getLong(PlayerService.ACTION_PAUSE_SERVICE)!!
                            accountManager.setLastEpisodePlayed(podcastViewModel.episodeModel)
                            accountManager.setLastStationPlayed(null)
                            insertTrigger.onNext(Unit)
                            submitMediaMinInAppEvent(
                                data.extras?.getLong(PlayerService.ACTION_PAUSE_SERVICE_DURATION),
                                podcastViewModel.episodeModel
                            )
                        } else {
                            if (accountManager.loadLastEpisodePlayed() != null) {
                                podcastViewModel.episodeModel =
                                    accountManager.loadLastEpisodePlayed()!!
                                podcastViewModel.episodeModel.current_position =
                                    data.extras?.getLong(PlayerService.ACTION_PAUSE_SERVICE)!!
                                accountManager.setLastEpisodePlayed(podcastViewModel.episodeModel)
                                accountManager.setLastStationPlayed(null)
                                insertTrigger.onNext(Unit)
                                submitMediaMinInAppEvent(
                                    data.extras?.getLong(PlayerService.ACTION_PAUSE_SERVICE_DURATION),
                                    podcastViewModel.episodeModel
                                )
                            }
                        }
                    }

                }

                PlayerService.ACTION_UPDATE_DURATION -> {
                    val duration = data.extras?.getLong(PlayerService.ACTION_UPDATE_DURATION)
                    radioStationsViewModel.playingSongDuration.value = duration
                    // Only a positive duration counts as a real play and sends the play event; a
                    // null or zero duration just updates the view model.
                    if (duration != null && duration > 0) {
                        submitMediaPlayInAppEvent(duration)
                    }
                }

                PlayerService.ACTION_UPDATE_PROGRESS -> {
                    radioStationsViewModel.playingSongProgress.value =
                        data.extras?.getLong(PlayerService.ACTION_UPDATE_PROGRESS)
                }
                PlayerService.NEW_METADATA_TITLE -> {
                    mediaTitle = data.extras?.getString(PlayerService.NEW_METADATA_TITLE)

                    // A null or empty metadata title falls back to the playing station's name. For
                    // example, a stream with no track title shows the station name as the song.
                    if (mediaTitle != null && mediaTitle!!.isNotEmpty()) {
                        radioStationsViewModel.playingSong.value = mediaTitle
                    } else {
                        mediaTitle = radioStationsViewModel.playingStation.value?.name
                        radioStationsViewModel.playingSong.value = mediaTitle
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this) {

        }
        accountManager = AccountManager(this)
        initViewModels()

        // LiveData delivers values only once the activity is started. So values set during
        // onCreate, including those from setupMiniPlayer, reach these observers after onCreate
        // returns.
        radioStationsViewModel.playingSong.observe(this, playingSong)
        podcastViewModel.playingEpisode.observe(this, playingEpisode)
        // accountManager must exist before this line, because startPlayerService and
        // setupMiniPlayer both read the last station and last episode from it.
        startPlayerService()
        setupMiniPlayer()
        // Restores the mini player texts that onDestroy saved, skipping null or empty values so
        // the layout defaults stay.
        if (accountManager.loadMiniplayerName() != null && accountManager.loadMiniplayerName()!!.isNotEmpty()) {
            findViewById<TextView>(R.id.tvMiniPlayerName).text =
                accountManager.loadMiniplayerName()
        }
        if (accountManager.loadMiniplayerDesc() != null && accountManager.loadMiniplayerDesc()!!.isNotEmpty()) {
            findViewById<TextView>(R.id.tvMiniPlayerDesc).text =
                accountManager.loadMiniplayerDesc()
        }
        setupSplashFragment()

        loadFavs()

        // The flag is cleared right after launching the sign flow, so the sign screen opens on its
        // own only on the first launch.
        if (accountManager.firstLaunch()) {
            launchSignFlow()
            accountManager.setFirstLaunch(false)
        }

        val filter = IntentFilter()
        filter.addAction(Constants.APP_BROADCAST_NAME)
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app. It is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            broadCastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        radioStationsViewModel.playingStation.observe(this, playingRadioStation)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume. The extra is removed after use, so returning to the activity does
        // not load the stations and open the player again.
        station_id = intent.getIntExtra("station_id", -1)
        if (station_id != -1) {
            initViewModels()
            loadRadioStations()
            intent.removeExtra("station_id")
        }
    }

    /**
     * Sets playingStation for each entry whose id matches, so with duplicate ids the last match
     * wins. If nothing matches, playingStation keeps its previous value.
     */
    private fun getStationWithId(station_id: Int) {
        for (station in stationsList) {
            if (station.id == station_id) {
                radioStationsViewModel.playingStation.value = station
            }
        }
    }

    /**
     * Shows the current song title in both the mini player and the full player; null values are
     * ignored.
     */
    private val playingSong = Observer<String> {
        if (it != null) {
            findViewById<TextView?>(R.id.tvMiniPlayerName)?.text = it
            findViewById<TextView?>(R.id.tvPlayerInfoName)?.text = it
        }
    }

    /**
     * An episode fills the name and description. A null episode, as posted by setupMiniPlayer when
     * a station takes over, leaves the texts unchanged.
     */
    private val playingEpisode = Observer<EpisodeModel> {
        if (it != null) {
            findViewById<TextView?>(R.id.tvMiniPlayerName)?.text = it.name
            findViewById<TextView>(R.id.tvMiniPlayerDesc).text = it.description
            findViewById<TextView?>(R.id.tvPlayerInfoName)?.text = it.name
        }
    }

    /**
     * Uses add rather than replace, so the splash sits on top of anything already in flMainFrame
     * until a later replace removes it.
     */
    private fun setupSplashFragment() {
        val splashFragment = SplashFragment()
        supportFragmentManager.beginTransaction().add(R.id.flMainFrame, splashFragment).commit()
    }

    /**
     * A saved station takes priority over a saved episode. The other kind is set to null in both
     * the view model and accountManager, so only one can be shown and resumed. With neither saved,
     * the mini player is hidden.
     */
    fun setupMiniPlayer() {
        // Stays 0 for stations; for an episode it takes the saved position, so play resumes there.
        var currentPosition = 0L
        if (accountManager.loadLastStationPlayed() != null) {
            podcastViewModel.playingEpisode.value = null
            accountManager.setLastEpisodePlayed(null)
            radioStationsViewModel.playingStation.value = accountManager.loadLastStationPlayed()
            miniPlayerVisible(true)
        } else if (accountManager.loadLastEpisodePlayed() != null) {
            radioStationsViewModel.playingStation.value = null
            accountManager.setLastStationPlayed(null)
            val lastEpisode = accountManager.loadLastEpisodePlayed()
            podcastViewModel.playingEpisode.value = lastEpisode
            if (lastEpisode != null) {
                currentPosition = lastEpisode.current_position
            }
            miniPlayerVisible(true)
        } else {
            miniPlayerVisible(false)
        }

        // isPlaying() is null while the service is unbound; comparing with true treats that case
        // as paused.
        if (isPlaying() == true) {
            findViewById<ImageView>(R.id.ivMiniplayerPlay).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.ic_pause
                )
            )
        } else {
            findViewById<ImageView>(R.id.ivMiniplayerPlay).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.ic_round_play_circle
                )
            )
        }

        // The click handler captures currentPosition as it was during this call. Each call to
        // setupMiniPlayer installs a new handler with the position read at that time.
        findViewById<ImageView?>(R.id.ivMiniplayerPlay)?.onClick {
            if (isPlaying() == true) {
                findViewById<ImageView?>(R.id.ivMiniplayerPlay)?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MainActivity, R.drawable.ic_round_play_circle
                    )
                )
                pauseMusic()
            } else {
                findViewById<ImageView?>(R.id.ivMiniplayerPlay)?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MainActivity, R.drawable.ic_pause
                    )
                )
                playMusic(currentPosition)
            }
        }

    }

    private fun startPlayerService() {
        // Request code 100 ties the service's replies to onActivityResult. The service gets the
        // last station and episode, when present, so it can restore playback state.
        val pendingResult = createPendingResult(100, Intent(), 0)
        val intent = Intent(IxvavikApp.instance, PlayerService::class.java)
        val previousStation = accountManager.loadLastStationPlayed()
        val previousEpisode = accountManager.loadLastEpisodePlayed()
        if (previousStation != null) {
            intent.putExtra(Constants.LASTSTATION, previousStation)
        }
        if (previousEpisode != null) {
            intent.putExtra(Constants.LASTEPISODE, previousEpisode)
        }
        intent.putExtra("pendingIntent", pendingResult)
        startService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the mini player texts so the next onCreate can show them before any player data
        // arrives. The service is then stopped and the receiver registered in onCreate is
        // unregistered.
        accountManager.storeMiniplayerInfo(
            findViewById<TextView>(R.id.tvMiniPlayerName).text.toString(),
            findViewById<TextView>(R.id.tvMiniPlayerDesc).text.toString()
        )
        stopService(Intent(this, PlayerService::class.java))
        unregisterReceiver(broadCastReceiver)
    }


    fun appBarVisible(visible: Boolean) {
        findViewById<AppBarLayout>(R.id.homeAppbar).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun miniPlayerVisible(visible: Boolean) {
        findViewById<View>(R.id.lytMiniplayer).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Needed before the drawer and home button work: it installs the toolbar as the action bar,
     * sets this activity as the drawer's item listener and wires the home icon.
     */
    fun setupAppbar() {
        findViewById<Toolbar>(R.id.genericToolbar).visibility = View.VISIBLE
        setSupportActionBar(findViewById(R.id.genericToolbar))
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        setupHomeActionClick()
    }

    private fun setupHomeActionClick() {
        // The home icon toggles the drawer: it closes the drawer when it is open and opens it
        // otherwise.
        findViewById<ImageView>(R.id.genericToolbarActionHome).onClick {
            if (findViewById<DrawerLayout>(R.id.drawer_layout)
                .isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))
            ) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
            }

        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Without a signed-in user the account entry opens the sign flow instead of
            // AccountFragment.
            R.id.nav_account -> {
                when {
                    accountManager.loadUser() == null -> {
                        launchSignFlow()
                    }
                    else -> {
                        replaceFragment(AccountFragment(), null, false)
                        findViewById<TextView?>(R.id.genericToolbarTitle)?.text =
                            getString(R.string.drawer_nav_account)
                    }
                }

            }
            R.id.nav_stations -> {
                replaceFragment(StationsFragment(), null, false)
                findViewById<TextView?>(R.id.genericToolbarTitle)?.text =
                    getString(R.string.main_title)
                setupMiniPlayer()
            }
            R.id.nav_podcast -> {
                navigateToView(
                    TabsPodcastFragment(),
                    null,
                    false,
                    getString(R.string.main_title),
                    true
                )
            }
            R.id.nav_news -> {
                replaceFragment(NewsFragment(), null, false)
                findViewById<TextView?>(R.id.genericToolbarTitle)?.text =
                    getString(R.string.drawer_nav_news)
            }
            R.id.nav_search -> {
                replaceFragment(SearchFragment(), null, true)
                setupMiniPlayer()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        // The drawer is closed for every item. Returning false tells NavigationView not to show
        // the clicked item as selected.
        return false
    }

    /**
     * Shared by drawer and deep-link navigation. A null title leaves the toolbar title as it is,
     * and setupMiniPlayer refreshes the mini player for the new screen.
     */
    private fun navigateToView(
        fragment: Fragment,
        bundle: Bundle? = null,
        addToBackStack: Boolean = false,
        title: String?,
        setupMiniPlayer: Boolean = false
    ) {
        replaceFragment(fragment, bundle, addToBackStack)
        title?.let {
            findViewById<TextView?>(R.id.genericToolbarTitle)?.text = it
        }

        if (setupMiniPlayer) {
            setupMiniPlayer()
        }
    }

    /**
     * Uses side-slide animations. commitAllowingStateLoss lets this run even after the activity
     * state is saved, for example from a broadcast, at the cost of that transaction possibly being
     * lost on restore. The back-stack entry is named after the fragment class so popBackstack can
     * target it.
     */
    fun replaceFragment(fragment: Fragment, bundle: Bundle?, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right_enter_no_alpha,
            R.anim.slide_out_left_exit_no_alpha,
            R.anim.slide_in_left_pop_enter_no_alpha,
            R.anim.slide_out_right_pop_exit_no_alpha
        )
        if (bundle != null) {
            fragment.arguments = bundle
        }
        transaction.replace(R.id.flMainFrame, fragment)
        if (addToBackStack)
            transaction.addToBackStack(fragment.javaClass.name)

        transaction.commitAllowingStateLoss()
    }

    /**
     * Always adds to the back stack under the fragment's class name with push-up animations, so
     * Back or popBackstack closes the pop-up and shows the previous screen again.
     */
    fun popUpFragment(fragment: Fragment, bundle: Bundle?) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.push_up_in_enter,
            R.anim.push_up_out_exit,
            R.anim.push_down_in_pop_enter,
            R.anim.push_down_out_pop_exit
        )

        if (bundle != null) {
            fragment.arguments = bundle
        }
        transaction.replace(R.id.flMainFrame, fragment)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    /**
     * With an empty back stack the activity finishes. A non-empty name pops back to that entry and
     * keeps it on top, because flag 0 is not inclusive; a null or empty name pops only the top
     * entry.
     */
    fun popBackstack(fragmentName: String?) {
        if (supportFragmentManager.backStackEntryCount <= 0) {

            finish()
        } else {
            if (fragmentName != null && !fragmentName.isEmpty()) {
                supportFragmentManager.popBackStack(fragmentName, 0)
            } else {
                supportFragmentManager.popBackStack()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts only while
        // the activity is visible, because onStop unbinds.
        bindService(Intent(this, PlayerService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection)
            mBound = false
        }
    }

    private val mConnection = object : ServiceConnection {

        // The cast assumes PlayerService returns its LocalBinder, which gives direct access to the
        // service object in this process.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to PlayerService: cast the IBinder and get the service instance
            val binder = service as PlayerService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        // Called only when the service connection is lost unexpectedly, not on unbindService; that
        // is why onStop resets mBound itself.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun playMusic(currentPosition: Long) {
        mService?.playMusic(currentPosition)
    }

    override fun pauseMusic() {
        mService?.pauseMusic()
    }

    /**
     * Returns null rather than false when the service is not connected; callers compare it with
     * true.
     */
    fun isPlaying() = mService?.isPlaying()

    fun seekTo(progress: Int) {
        mService?.seekTo(progress)
    }

    override fun previousMusic() {
        mService?.previousMusic()
    }

    override fun nextMusic() {
        mService?.nextMusic()
    }

    override fun setDataSource(radioStationModel: RadioStationModel, play: Boolean) {
        mService?.setDataSource(radioStationModel, play)
    }

    override fun setDataSource(file: String, episodeModel: EpisodeModel, play: Boolean) {
        mService?.setDataSource(file, episodeModel, play)
    }

    /**
     * Connects insertTrigger to the view model's Realm insert once per call. The response,
     * progress and error streams are observed only for logging, and progress updates are ignored.
     */
    private fun insertEpisodeToRealmCall() {
        val insert =
            podcastViewModel.insertEpisodeRealm(PodcastsViewModel.InputInsert(insertTrigger))
        insert.response.observe(this, Observer {
            if (it) {
                Log.e("INSERT EPISODE TO REALM", "INSERTED")
            } else {
                Log.e("INSERT EPISODE TO REALM", "NOT INSERTED")
            }
        })
        insert.backgroundWorkingProgress.observe(this, Observer {

        })
        insert.errorMessage.observe(this, Observer {
            Log.e("INSERT EPISODE TO REALM", "ERROR INSERTING EPISODE")
        })
    }

    /**
     * If no station is playing, the map stays empty and the event is still sent with no values.
     * Each event goes both to submitAppsFlyerInAppEvent and to logAppsFlyerInAppEvent.
     */
    private fun submitMediaPlayInAppEvent(duration: Long) {

        val eventValues = HashMap<String, Any>()
        radioStationsViewModel.playingStation.value?.let {
            eventValues["af_content_id"] = it.id.toString()
            eventValues["af_content"] = it.name.toString()
            eventValues["af_content_type"] = Constants.RADIO_STATION
            eventValues[Constants.MEDIA_DURATION] = formattedTime(duration)
        }

        submitAppsFlyerInAppEvent(applicationContext, Constants.MEDIA_PLAY, eventValues)
        logAppsFlyerInAppEvent(applicationContext, Constants.MEDIA_PLAY, eventValues)
    }

    /**
     * Reports how far the episode got at pause, as formatted current_position, plus the total
     * duration when the service sent one.
     */
    private fun submitMediaMinInAppEvent(duration: Long?, episodeModel: EpisodeModel) {
        val eventValues = HashMap<String, Any>()

        eventValues["af_content_id"] = episodeModel.id.toString()
        eventValues["af_content"] = episodeModel.name
        eventValues["af_content_type"] = Constants.PODCAST
        eventValues[Constants.MEDIA_MINUTES] = formattedTime(episodeModel.current_position)
        if (duration != null) {
            eventValues[Constants.MEDIA_DURATION] = formattedTime(duration)
        }


        submitAppsFlyerInAppEvent(applicationContext, Constants.MEDIA_MINUTES, eventValues)
        logAppsFlyerInAppEvent(applicationContext, Constants.MEDIA_MINUTES, eventValues)
    }

    /**
     * Formats milliseconds as elapsed time. UTC keeps the device offset out of Date(value). Values
     * of one hour or more use H:mm:ss; for example, 3,725,000 ms becomes 1:02:05. Shorter values
     * use Constants.playerTimeFormat.
     */
    private fun formattedTime(value: Long) = SimpleDateFormat(if (value >= DateUtils.HOUR_IN_MILLIS) "H:mm:ss" else Constants.playerTimeFormat)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(value))

    /**
     * Puts the station name in the description line. A null station clears it, because it?.name is
     * null.
     */
    private val playingRadioStation = Observer<RadioStationModel> {
        findViewById<TextView>(R.id.tvMiniPlayerDesc).text = it?.name
    }

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Get extra data included in the Intent
            val message = intent?.getStringExtra(Constants.DEEPLINK_VALUE).toString()
            val deepExtra = intent?.getStringExtra(Constants.DEEPLINK_EXTRA_VALUE)

            when (message) {
                Constants.PODCASTS_PAGE -> {
                    navigateToView(
                        TabsPodcastFragment(),
                        null,
                        false,
                        getString(R.string.main_title),
                        true
                    )
                }
                Constants.PODCAST_DETAILS_PAGE -> {
                    // The detail screen opens only when the extra parses as an integer podcast id;
                    // other values are dropped without any message.
                    val podcastId = deepExtra?.toIntOrNull()
                    if (podcastId != null) {
                        val b = Bundle()
                        b.putInt(Constants.podcastId, podcastId)
                        navigateToView(PodcastDetailFragment(), b, false, null, true)
                    }
                }
                else -> {
                    // Other deep links are not handled here but are published on
                    // commonViewModel.deepLinkData for whichever observer acts on them.
                    val deepLink = DeepLinkDataModel(message, deepExtra)
                    Log.e("station....", deepLink.toString())
                    commonViewModel.deepLinkData.value = deepLink
                }
            }
        }
    }
}
