/*
 * Shows a full-screen player for either a radio station or a podcast episode, sharing playback
 * state with MainActivity and other screens through activity-scoped view models. onCreateView
 * inflates the layout once, onViewCreated registers LiveData observers and binds the controls, and
 * onActivityCreated then switches between station and episode controls and requests a banner ad.
 * The observers push station, song, progress, episode and contest data into the views, while play,
 * pause, seek and skip are passed to MainActivity. Favourite station IDs live in `favs`, are saved
 * locally on each toggle, and are sent through HomeViewModel before the player is popped.
 */
package com.ixvavik.android.ui.fragments.player

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.ContestModel
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.AppSettings
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.ContestDialog
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.util.Response
import com.ixvavik.android.util.submitAppsFlyerInAppEvent
import com.ixvavik.android.util.logAppsFlyerInAppEvent
import com.ixvavik.android.viewmodel.CommonViewModel
import com.ixvavik.android.viewmodel.HomeViewModel
import com.ixvavik.android.viewmodel.PodcastsViewModel
import com.ixvavik.android.viewmodel.RadioStationsViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Implements ContestDialog.enterClickListener so the contest dialog can call enterClickListener on
 * this fragment.
 */
class RadioStationPlayer : Fragment(), ContestDialog.enterClickListener {
    /**
     * Cached so a second onCreateView returns the same inflated hierarchy instead of inflating a
     * new one.
     */
    private var rootView: View? = null
    private lateinit var accountManager: AccountManager
    /**
     * Last value delivered by the playingStation observer. It is null while an episode is playing,
     * and the favourite, comment and share actions do nothing while it is null.
     */
    private var playingStation: RadioStationModel? = null
    private lateinit var commonViewModel: CommonViewModel
    /**
     * Scoped to MainActivity, so this fragment shares the same instance as the activity. It is
     * created on first use, which must happen while the fragment is attached because of the
     * activity cast.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProviders.of(activity as MainActivity).get(HomeViewModel::class.java)
    }
    private val radioStationsViewModel: RadioStationsViewModel by lazy {
        ViewModelProviders.of(activity as MainActivity).get(RadioStationsViewModel::class.java)
    }
    private val podcastsViewModel: PodcastsViewModel by lazy {
        ViewModelProviders.of(activity as MainActivity).get(PodcastsViewModel::class.java)
    }
    private lateinit var ivPlayerControlsPlay: ImageView
    private lateinit var ivPlayerControlsPrev: ImageView
    private lateinit var ivPlayerControlsNext: ImageView
    lateinit var mAdView: AdView

    /**
     * Favourite station IDs. setupFavIcon replaces the list from AccountManager,
     * addStationToFavourites edits it, and goBack uploads it.
     */
    private var favs: ArrayList<Int> = ArrayList()

    /**
     * One dialog instance is reused; setInfoDialog updates its title and content before
     * isContestActive shows it.
     */
    private val contestDialog = ContestDialog()

    /**
     * Called from the contest dialog. Users who are not signed in go to the sign-in flow;
     * otherwise the comments screen opens for the current station, but only while this fragment
     * still has a view.
     */
    override fun enterClickListener() {
        if (accountManager.loadUser() == null){
            launchSignFlow()
        } else {
            val station = playingStation
            if (station != null && view != null)
                goToCommentsScreen(station)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only on the first call, so the cached view and its listeners survive a return
        // from the back stack.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_radio_station_player, container, false)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated, so the prev/next ImageViews used by setupPlayer are
        // already assigned. A missing key makes getInt return 0, which still reaches setupPlayer.
        arguments?.getInt(Constants.playerType)?.let { setupPlayer( it ) }
        view?.let {
            requestAd(it)
        }
    }

    private fun setupPlayer(playerType: Int) {
        // The bar holds a 0–100 percentage set by playingSongProgress. Only drags made by the user
        // are forwarded to seekTo as the raw progress value, so updates made in code do not seek.
        requireView().findViewById<SeekBar>(R.id.sbPlayerPodcastProgress)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser)
                        (activity as MainActivity).seekTo(progress)
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {}

                override fun onStopTrackingTouch(p0: SeekBar?) {}

            })

        // Station mode clears the playing episode, and episode mode clears the playing station, so
        // only one of the two holds a value; the observers skip null.
        if (playerType == MusicType.STATION.type){
            podcastsViewModel.playingEpisode.value = null

            ivPlayerControlsPrev.visibility = View.GONE
            ivPlayerControlsNext.visibility = View.GONE

            requireView().findViewById<RelativeLayout>(R.id.rlPodcastPlayerControls).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlCommentFavShare).visibility = View.VISIBLE
        } else if (playerType == MusicType.EPISODE.type){
            radioStationsViewModel.playingStation.value = null

            ivPlayerControlsPrev.visibility = View.VISIBLE
            ivPlayerControlsNext.visibility = View.VISIBLE

            requireView().findViewById<RelativeLayout>(R.id.rlPodcastPlayerControls).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlCommentFavShare).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        commonViewModel = ViewModelProvider(requireActivity()).get(CommonViewModel::class.java)
        // AccountManager is created before the observers are registered, because the station
        // observer calls setupFavIcon and needs it.
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)
        setupObservers()
        (activity as MainActivity).appBarVisible(false)
        (activity as MainActivity).miniPlayerVisible(false)

        // These must be assigned before configPlayButton below and before setupPlayer runs in
        // onActivityCreated.
        ivPlayerControlsPlay = view.findViewById(R.id.ivPlayerControlsPlay)
        ivPlayerControlsPrev = view.findViewById(R.id.ivPlayerControlsPrev)
        ivPlayerControlsNext = view.findViewById(R.id.ivPlayerControlsNext)

        configPlayButton()
        setupActionButtons()
    }

    private fun setupObservers() {
        // The fragment itself is the lifecycle owner, so updates arrive only while it is started.
        // Registering the same observer again with the same owner is ignored by LiveData.
        radioStationsViewModel.playingStation.observe(this, playingRadioStation)
        radioStationsViewModel.playingSong.observe(this, playingSong)
        radioStationsViewModel.playingSongProgress.observe(this,
            playingSongProgress
        )
        radioStationsViewModel.playingSongDuration.observe(this,
            playingSongDuration
        )
        podcastsViewModel.playingEpisode.observe(this, playingEpisode)
        radioStationsViewModel.currentContest.observe(this, currentContest)
    }

    /**
     * For each non-null station: show its info, record it as recently played, check for a contest
     * and refresh the favourite icon. A station whose id is null throws here.
     */
    private val playingRadioStation = Observer<RadioStationModel> {
        playingStation = it
        if (it != null) {
            setRadioInfoOnPlayer(it)
            radioStationsViewModel.addToRecentPlayed(it)
            isContestActive(it.id!!)
            setupFavIcon()
        }
    }

    private val currentContest = Observer<ContestModel> {
        if (it != null) {
            setInfoDialog(it)
        }
    }

    /**
     * Writes the instructions into tvContestPopupContent only if the current layout contains that
     * view.
     */
    private fun setInfoDialog(it: ContestModel){
        contestDialog.title = it.name
        contestDialog.content = it.instructions

        view?.findViewById<TextView>(R.id.tvContestPopupContent)?.text = it.instructions
    }

    /**
     * Each call observes a new LiveData. On success, setting currentContest notifies the observer
     * above at once, so the dialog text is filled in before show. The dialog is skipped when
     * fragmentManager is null, that is when the fragment is detached.
     */
    private fun isContestActive(id: Int) {
        radioStationsViewModel.isActiveContest(id).observe(this, Observer {
            if (it?.responseStatus == Response.STATUS_SUCCESS) {
                radioStationsViewModel.currentContest.value = it
                contestDialog.setListener(this@RadioStationPlayer)

                fragmentManager?.let { fm ->
                    contestDialog.show(fm, "ContestDialog")
                }

            } else {
                Log.e("AASDASD", "No contest available")
            }
        })
    }

    private val playingSong = Observer<String> {
        if (it != null) {
            requireView().findViewById<TextView>(R.id.tvPlayerInfoName).text = it
        }
    }

    /**
     * Progress is shown only once a duration is known, and that duration must be non-zero. The
     * multiplication happens first in Long, so 30000 ms of 120000 ms gives 100*30000/120000 = 25
     * rather than 0.
     */
    private val playingSongProgress = Observer<Long> {
        if (it != null) {
            val total = radioStationsViewModel.playingSongDuration.value
            if (total != null){
                val progressBar = requireView().findViewById<SeekBar>(R.id.sbPlayerPodcastProgress)
                progressBar?.also { bar ->
                    val percentage = (100 * it) / total
                    bar.progress = percentage.toInt()
                }
                requireView().findViewById<TextView>(R.id.tvPlayerCurrent).text = formattedTime(it)
            }
        }
    }

    private val playingSongDuration = Observer<Long> {
        if (it != null) {
            requireView().findViewById<TextView>(R.id.tvPlayerDuration).text = formattedTime(it)
        }
    }

    /**
     * Treats the milliseconds as a UTC instant, so formatting gives elapsed time with no local
     * offset. For example, 3723000 ms is at least one hour and formats as "1:02:03"; shorter
     * values use Constants.playerTimeFormat.
     */
    private fun formattedTime(value: Long): String{
        val formatter = SimpleDateFormat(if (value >= DateUtils.HOUR_IN_MILLIS) "H:mm:ss" else Constants.playerTimeFormat)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val date = Date(value)

        return formatter.format(date)
    }

    /**
     * Fills in name, description, image and categories for a non-null episode. A null categories
     * list throws at the size check.
     */
    private val playingEpisode = Observer<EpisodeModel> {
        if (it != null) {
            requireView().findViewById<TextView>(R.id.tvPlayerInfoName).text = it?.name
            requireView().findViewById<TextView>(R.id.tvPlayerInfoType).text = it?.description

            // Center-crops the image, then rounds its corners with a radius of 4 px; ic_rock is
            // shown if loading fails.
            val requestOptions = RequestOptions().transforms(CenterCrop(),
                RoundedCorners(4))
                .error(R.drawable.ic_rock)
            Glide.with(activity as MainActivity)
                .load(it?.image)
                .apply(requestOptions)
                .into(requireView().findViewById(R.id.ivPlayerInfoImage))

            // Joins category names with ", " and adds nothing after the last one, so ["Rock",
            // "Pop"] becomes "Rock, Pop". An empty list clears and hides the line.
            if (it?.categories!!.size > 0) {
                requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).visibility = View.VISIBLE
                val stringBuilder = StringBuilder()
                for ((index, _) in it.categories?.withIndex()!!) {
                    if (it.categories?.size!! - 1 == index) {
                        stringBuilder.append(it.categories!![index].name)
                    } else {
                        stringBuilder.append("${it.categories!![index].name}, ")
                    }
                }
                requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).text = stringBuilder.toString()
            } else {
                requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).text = ""
                requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).visibility = View.GONE
            }
        }
    }

    /**
     * Same layout as the episode observer, for a station. Name and description are set last, and a
     * station with null categories throws at the size check.
     */
    private fun setRadioInfoOnPlayer(radioStationModel: RadioStationModel?) {
        val requestOptions = RequestOptions().transforms(CenterCrop(),
            RoundedCorners(4))
            .error(R.drawable.ic_rock)
        Glide.with(activity as MainActivity)
            .load(radioStationModel?.image)
            .apply(requestOptions)
            .into(requireView().findViewById(R.id.ivPlayerInfoImage))

        if (radioStationModel?.categories!!.size > 0) {
            requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).visibility = View.VISIBLE
            val stringBuilder = StringBuilder()
            for ((index, _) in radioStationModel?.categories?.withIndex()!!) {
                if (radioStationModel?.categories?.size!! - 1 == index) {
                    stringBuilder.append(radioStationModel?.categories!![index].name)
                } else {
                    stringBuilder.append("${radioStationModel?.categories!![index].name}, ")
                }
            }
            requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).text = stringBuilder.toString()
        } else {
            requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).text = ""
            requireView().findViewById<TextView>(R.id.tvPlayerInfoCategory).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.tvPlayerInfoName).text = radioStationModel?.name
        requireView().findViewById<TextView>(R.id.tvPlayerInfoType).text = radioStationModel?.description
    }

    /**
     * Minimize leaves through goBack. Favourite and comments require a signed-in user, while share
     * works without one.
     */
    private fun setupActionButtons() {
        requireView().findViewById<ImageView>(R.id.ivPlayerMinimize)?.apply {
            onClick {
                goBack()
            }
        }
        requireView().findViewById<ImageView>(R.id.ivPlayerFav)?.apply {
            onClick {
                if (accountManager.loadUser() == null){
                    launchSignFlow()
                } else {
                    playingStation?.let { addStationToFavourites(it) }
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.ivPlayerComments)?.apply {
            onClick {
                if (accountManager.loadUser() == null){
                    launchSignFlow()
                } else {
                    playingStation?.let { goToCommentsScreen(it) }
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.ivPlayerShare)?.apply {
            onClick {
                playingStation?.let {
                    // Shares whatever tvPlayerInfoName shows right now, which may be the current
                    // song title from playingSong rather than the station name.
                    shareRadio(requireView().findViewById<TextView>(R.id.tvPlayerInfoName).text.toString(), it)
                }
            }
        }
    }

    private fun shareRadio(songName: String, playingStation: RadioStationModel) {
        // The shared text is the song line, then the station's share_url on the next line.
        val shareContent = "$songName\n${playingStation.share_url}"
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent)
        sharingIntent.type = "text/plain"

        startActivity(sharingIntent)
    }

    /**
     * Reloads favourites from AccountManager, replacing any unsaved edits in memory, then picks
     * the checked or unchecked icon. A null station id is never contained, so it shows as
     * unchecked.
     */
    private fun setupFavIcon() {
        favs = accountManager.getFavourites()

        if (favs.contains(playingStation?.id)){
            requireView().findViewById<ImageView>(R.id.ivPlayerFav).setImageDrawable(ContextCompat
                .getDrawable(activity as MainActivity, R.drawable.ic_fav_check))
        } else {
            requireView().findViewById<ImageView>(R.id.ivPlayerFav).setImageDrawable(ContextCompat
                .getDrawable(activity as MainActivity, R.drawable.ic_fav_uncheck))
        }
    }

    private fun launchSignFlow() {
        (activity as MainActivity).launchSignFlow()
    }

    private fun goToCommentsScreen(playingStation: RadioStationModel) {
        val arguments = Bundle()
        // A station with a null id throws here.
        arguments.putInt(Constants.radioStationId, playingStation.id!!)
        (activity as MainActivity).replaceFragment(
            CommentsFragment(), arguments, true)
    }

    /**
     * Toggles the station in favs and sends the analytics event only when adding. It then saves
     * the list and refreshes the icon, which reloads the list just saved.
     */
    private fun addStationToFavourites(playingStation: RadioStationModel) {
        val idStation = playingStation.id!!
        if (favs.contains(idStation)){
            favs.remove(idStation)
        } else {
            favs.add(idStation)
            submitSetFavInAppEvent(playingStation)
        }
        accountManager.setFavourite(favs)
        setupFavIcon()
    }

    /**
     * The icon reflects isPlaying when it is bound. Each click checks isPlaying again, and `==
     * true` treats null as not playing.
     */
    private fun configPlayButton() {
        if ((activity as MainActivity).isPlaying() == true){
            ivPlayerControlsPlay.setImageDrawable(ContextCompat
                .getDrawable(activity as MainActivity, R.drawable.ic_pause))
        } else {
            ivPlayerControlsPlay.setImageDrawable(ContextCompat
                .getDrawable(activity as MainActivity, R.drawable.ic_round_play_circle))
        }

        ivPlayerControlsPlay.onClick {
            if ((activity as MainActivity).isPlaying() == true){
                pauseMusic()
            } else {
                playMusic()
            }
        }

        ivPlayerControlsPrev.onClick {
            (activity as MainActivity).previousMusic()
        }

        ivPlayerControlsNext.onClick {
            (activity as MainActivity).nextMusic()
        }
    }

    private fun playMusic() {
        var current_position: Long = 0L
        // A saved episode takes over from the station and resumes at its stored position
        if (accountManager.loadLastEpisodePlayed() != null){
            radioStationsViewModel.playingStation.value = null
            accountManager.setLastStationPlayed(null)

            podcastsViewModel.playingEpisode.value = accountManager.loadLastEpisodePlayed()
            current_position = podcastsViewModel.playingEpisode.value?.current_position ?: 0L
        }

        (activity as MainActivity).playMusic(current_position)
        // Switches to the pause icon right after asking MainActivity to play, without waiting for
        // playback to start.
        ivPlayerControlsPlay.setImageDrawable(ContextCompat
            .getDrawable(activity as MainActivity, R.drawable.ic_pause))
    }

    private fun pauseMusic() {
        (activity as MainActivity).pauseMusic()
        ivPlayerControlsPlay.setImageDrawable(ContextCompat
            .getDrawable(activity as MainActivity, R.drawable.ic_round_play_circle))
    }

    /**
     * Navigation waits for setFavs: only when its LiveData emits does it reload favourites and pop
     * the back stack. Every call adds another observer, tied to the view lifecycle.
     */
    private fun goBack() {

        if (commonViewModel.deepLinkInitiated) {
            commonViewModel.clearDeepLinkData()
        }
        val appSettings = AppSettings()
        val postBody = appSettings.buildUpdateFav(favs)

        homeViewModel.setFavs(postBody)
            .observe(viewLifecycleOwner, Observer {
                (activity as MainActivity).loadFavs()
                (activity as MainActivity).popBackstack(null)
            })
    }

    override fun onResume() {
        super.onResume()
        // The view must be focusable and hold focus, or the key listener below would not receive
        // the hardware back key.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()

        view?.setOnKeyListener { _, keyCode, event ->
            if (event != null) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        // Back is handled only on key release and consumed there; the press
                        // (ACTION_DOWN) returns false.
                        if (event.action == KeyEvent.ACTION_UP) {
                            goBack()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }
    }

    /**
     * The banner container appears only after an ad loads and is hidden on failure. Inside the
     * listener, `view` is this method's parameter, not Fragment.view.
     */
    private fun requestAd(view: View) {
        mAdView = view.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                view?.findViewById<LinearLayout>(R.id.llAdBanner)?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                view?.findViewById<LinearLayout>(R.id.llAdBanner)?.visibility = View.GONE
            }

            override fun onAdOpened() {

            }

            override fun onAdClosed() {

            }

            fun onAdLeftApplication() {

            }
        }
    }

    /**
     * Builds one map with the station id, name, content type and a duration of "0", and passes it
     * under the same event name to both the submit and log helpers. A null id or name becomes the
     * text "null".
     */
    private fun submitSetFavInAppEvent(radioStation: RadioStationModel) {
        val eventValues: MutableMap<String, Any> = HashMap()
        eventValues["af_content_id"] = radioStation.id.toString()
        eventValues["af_content"] = radioStation.name.toString()
        eventValues["af_content_type"] = Constants.RADIO_STATION
        eventValues[Constants.MEDIA_DURATION] = "0"
        submitAppsFlyerInAppEvent(requireActivity().applicationContext, Constants.ADD_STATION_TO_FAVOURITES, eventValues )
        logAppsFlyerInAppEvent(requireActivity().applicationContext, Constants.ADD_STATION_TO_FAVOURITES, eventValues )
    }
}
