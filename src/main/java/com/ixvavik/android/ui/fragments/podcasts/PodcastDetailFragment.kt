/*
 * Shows one podcast's header and its paged episode list, and lets a signed-in user download, play,
 * cancel or delete episodes kept as files under the app's files directory. onViewCreated wires the
 * toolbar, the activity-scoped PodcastsViewModel, the two Realm pipelines, the adapter and scroll
 * paging, then reads the podcast id and starts loadPodcast and loadEpisodes. Both loaders append
 * into episodeList, the list the adapter draws. Tapping a row cancels a running download, plays a
 * file already on disk, or opens the download dialog. After a finished download or a deletion, the
 * episode (or its id) is put on the view model and a Unit trigger fires the matching Realm
 * pipeline.
 */
package com.ixvavik.android.ui.fragments.podcasts

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.Pagination
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.podcasts.EpisodeListAdapter
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.util.Response
import com.ixvavik.android.viewmodel.PodcastsViewModel

import io.reactivex.subjects.PublishSubject

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.sdk27.coroutines.onClick

class PodcastDetailFragment : Fragment() {

    /**
     * Obtained from MainActivity's provider, so playingEpisode, episodeModel and episodeID are
     * shared with that activity's other users of the same provider.
     */
    private lateinit var podcastViewModel: PodcastsViewModel
    private lateinit var rvEpisodesList: RecyclerView
    /**
     * Nullable and shared by loadPodcast and loadEpisodes: each shows it on request and hides it
     * on any response, success or not.
     */
    private var pbEpisodesRecycler: ProgressBar? = null
    /**
     * Assigned only after the scroll listener is registered; the listener dereferences it with !!
     * when scroll events arrive.
     */
    private var nsEpisodesList: NestedScrollView? = null

    /**
     * Passed by reference to EpisodeListAdapter, so appending here and calling
     * notifyDataSetChanged is how new rows appear.
     */
    private val episodeList: ArrayList<EpisodeModel> = arrayListOf()

    /**
     * Shared by the header image and the dialog image: a placeholder while loading, then a center
     * crop.
     */
    private val requestOptions: RequestOptions by lazy {
        RequestOptions().placeholder(R.drawable.ic_rock)
            .transforms(CenterCrop())
    }


    private var alertBuilder: AlertDialog.Builder? = null

    /**
     * Built once in setupDialog and reused by every showDialog call.
     */
    private lateinit var dialog: AlertDialog

    /**
     * Emits carry no data: the episode goes to podcastViewModel.episodeModel (insert) or episodeID
     * (delete) just before each onNext.
     */
    private val insertTrigger = PublishSubject.create<Unit>()
    private val deleteTrigger = PublishSubject.create<Unit>()

    /**
     * Replaced on each successful episodes response; until then the default instance decides
     * whether the scroll listener may fetch more.
     */
    private var pagination: Pagination = Pagination()
    /**
     * 1-based number of the last requested episodes page.
     */
    private var page: Int = 1

    private lateinit var accountManager: AccountManager
    private lateinit var lytMiniplayer: RelativeLayout
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private var podcastId = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_podcast_detail, container, false)
    }

    /**
     * Order matters: the view model is fetched before the Realm pipelines and loaders that call
     * into it, and the adapter exists before any response can notify it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).appBarVisible(true)
        // Hides every toolbar title and logo so only the back arrow is shown.
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility =
            View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility =
            View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility =
            View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility =
            View.GONE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility =
            View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility =
            View.GONE
        (activity as MainActivity).setupMiniPlayer()

        val buttonLeft =
            (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft)
        buttonLeft.onClick {
            (activity as MainActivity).popBackstack(null)
        }

        // loadUser() returning null is treated as signed out when a row is tapped.
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)

        podcastViewModel =
            ViewModelProviders.of(activity as MainActivity).get(PodcastsViewModel::class.java)

        pbEpisodesRecycler = view.findViewById(R.id.pbEpisodesList)

        // Registers the observers that react to insertTrigger and deleteTrigger, so it must run
        // once the view model is set and before any trigger fires.
        insertEpisodeToRealmCall()
        deleteEpisodeToRealmCall()

        setupMiniplayer()

        rvEpisodesList = view.findViewById(R.id.rvEpisodesList)
        rvEpisodesList.layoutManager = LinearLayoutManager(activity)

        rvEpisodesList.adapter =
            EpisodeListAdapter(episodeList, activity as MainActivity, object :
                EpisodeListAdapter.OnItemClickListener {
                override fun onEpisodeClick(item: EpisodeModel) {
                    // Signed-out users go to the sign flow; otherwise the row's downloading flag
                    // picks cancel versus play-or-download.
                    if (accountManager.loadUser() == null) {
                        (activity as MainActivity).launchSignFlow()
                    } else {
                        if (item.downloading) {
                            cancelDownloading(item)
                        } else {
                            manageEpisodeDownload(item)
                        }
                    }

                }

                override fun onLongEpisodeClickListener(item: EpisodeModel) {
                    // The local file name is the last path segment of file_url, e.g.
                    // "…/show/ep12.mp3" gives "ep12.mp3" in filesDir; cancelDownloading and
                    // manageEpisodeDownload derive it the same way.
                    val episodeName = item.file_url.split("/").last()
                    val context = IxvavikApp.instance.applicationContext
                    val file =
                        File(context.filesDir, episodeName)

                    // Long press offers deletion only for downloaded episodes. Delete sits on the
                    // negative button and runs deleteFile; the positive button does nothing
                    // besides closing the dialog.
                    if (file.exists()) {
                        val builder = AlertDialog.Builder((activity as MainActivity))
                        builder.setTitle(getString(R.string.delete_podcast))
                            .setMessage(getString(R.string.really_delete_podcast))
                            .setNegativeButton(getString(R.string.delete)) { dialog, which ->
                                deleteFile(file, item)
                            }
                            .setPositiveButton(getString(R.string.cancel)) { dialog, which ->
                            }

                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            })

        // With nested scrolling off the list scrolls as part of the NestedScrollView, which is the
        // view the paging listener measures.
        rvEpisodesList.isNestedScrollingEnabled = false

        // diff is the last child's bottom minus (visible height + scrollY); 0 means the bottom is
        // reached. E.g. bottom 2400, height 1600, scrollY 800 gives 0, and with page 1 and
        // last_page 3 page 2 is requested.
        rvEpisodesList.viewTreeObserver.addOnScrollChangedListener {
            val view = nsEpisodesList!!.getChildAt(nsEpisodesList!!.childCount - 1) as View
            val diff = view.bottom - (nsEpisodesList!!.height + nsEpisodesList!!.scrollY)

            if (diff == 0 && page < pagination.last_page) {
                page++
                loadEpisodes(page, podcastId)
            }
        }

        setupDialog()

        rvEpisodesList.isNestedScrollingEnabled = false
        // Fields outlive the view when the fragment returns from the back stack, so the list and
        // page counter are reset before loading again.
        episodeList.clear()
        page = 1

        nsEpisodesList = view.findViewById(R.id.nsPodcastDetail)

        val bundle = this.arguments

        // Without arguments nothing is loaded.
        if (bundle != null) {
            podcastId = bundle.getInt(Constants.podcastId)
            loadPodcast(podcastId)
            loadEpisodes(page, podcastId)
        }
    }

    /**
     * Everything here runs only if the file was actually removed; a failed delete leaves the UI
     * and Realm untouched. Playback is stopped and the last-played episode cleared only when the
     * deleted episode is the one in playingEpisode.
     */
    private fun deleteFile(file: File, item: EpisodeModel) {
        val deleted = file.delete()
        if (deleted) {
            rvEpisodesList.adapter?.notifyDataSetChanged()

            val text = getString(R.string.file_deleted)
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(requireActivity(), text, duration)
            toast.show()

            if (item == podcastViewModel.playingEpisode.value) {
                (activity as MainActivity).pauseMusic()
                (activity as MainActivity).miniPlayerVisible(false)
                accountManager.setLastEpisodePlayed(null)
            }

            podcastViewModel.episodeID = item.id
            deleteTrigger.onNext(Unit)
        }
    }

    /**
     * Cancels by file name in the view model, then clears the flag locally so the row redraws as
     * not downloading.
     */
    private fun cancelDownloading(item: EpisodeModel) {
        val episodeName = item.file_url.split("/").last()
        podcastViewModel.cancelDownloadEpisode(episodeName)
        item.downloading = false
        rvEpisodesList.adapter?.notifyDataSetChanged()
    }

    /**
     * A file on disk means play: set the player's source, record this episode as last played
     * instead of any station, and open RadioStationPlayer in EPISODE mode. Otherwise the download
     * dialog opens with the file name.
     */
    private fun manageEpisodeDownload(item: EpisodeModel) {
        val episodeName = item.file_url.split("/").last()
        val context = IxvavikApp.instance.applicationContext
        val file =
            File(context.filesDir, episodeName)

        if (file.exists()) {
            setEpisodeInfoOnPlayers(item, file)
            val bundle = Bundle()
            bundle.putInt(Constants.playerType, MusicType.EPISODE.type)
            accountManager.setLastStationPlayed(null)
            accountManager.setLastEpisodePlayed(item)
            (activity as MainActivity).popUpFragment(RadioStationPlayer(), bundle)
        } else {
            showDialog(episodeName, item)
        }
    }

    private fun setEpisodeInfoOnPlayers(episodeModel: EpisodeModel, file: File) {
        (activity as MainActivity).setDataSource(Uri.fromFile(file).toString(), episodeModel, true)

        podcastViewModel.playingEpisode.value = episodeModel
        podcastViewModel.episodeModel = episodeModel
    }

    /**
     * On success this fills the header and appends episodes embedded in the podcast response,
     * skipping ids already listed.
     */
    private fun loadPodcast(podcastId: Int) {
        pbEpisodesRecycler?.visibility = View.VISIBLE

        podcastViewModel.getPodcast(podcastId).observe(this, Observer {
            if (it != null && it.responseStatus == Response.STATUS_SUCCESS) {
                pbEpisodesRecycler?.visibility = View.GONE

                Glide.with(this).load(it.image)
                    .apply(requestOptions)
                    .into(view!!.findViewById(R.id.ivPodcastImg))
                // Names are joined with ", " and no trailing separator: [Rock, Jazz] gives "Rock,
                // Jazz".
                if (it.categories.size > 0) {
                    val builder = StringBuilder()

                    for (i in it.categories.indices) {
                        if (it.categories.size - 1 == i) {
                            builder.append(it.categories[i].name)
                        } else {
                            builder.append(it.categories[i].name + ", ")
                        }
                    }

                    view!!.findViewById<TextView>(R.id.tvCategoryName)?.text = builder.toString()
                } else {
                    view!!.findViewById<TextView>(R.id.tvCategoryName)?.text = ""
                }

                if (it.name.isNotEmpty()) {
                    view!!.findViewById<TextView>(R.id.tvPodcastName)?.text = it.name
                } else {
                    view!!.findViewById<TextView>(R.id.tvPodcastName)?.text = ""
                }

                if (it.description.isNotEmpty()) {
                    view!!.findViewById<TextView>(R.id.tvPodcastDesc)?.text = it.description
                } else {
                    view!!.findViewById<TextView>(R.id.tvPodcastDesc)?.text = ""
                }

                if (it.episodes.data.size > 0) {
                    episodeList.addAll(notListed(it.episodes.data))
                    // Walks the whole list, not only the new episodes, giving the podcast's image
                    // to any episode with none.
                    for (item in episodeList) {
                        if (item.image.isNullOrEmpty()) {
                            item.image = it.image
                        }
                    }
                    rvEpisodesList.adapter?.notifyDataSetChanged()
                }

            } else {
                // A null or unsuccessful response only hides the spinner; the header keeps its old
                // content.
                pbEpisodesRecycler?.visibility = View.GONE
            }
        })
    }

    // The podcast's own episodes and its first page hold the same episodes: each is listed once
    private fun notListed(episodes: List<EpisodeModel>) = episodes.filter { episode -> episodeList.none { it.id == episode.id } }

    /**
     * url is the file name passed from showDialog. A non-null result clears the row's downloading
     * state and fires insertTrigger with the episode set on the view model; a null result logs,
     * shows a toast and clears the downloading state.
     */
    private fun downloadFile(url: String, episodeModel: EpisodeModel) {
        podcastViewModel.downloadEpisode(url).observe(this, Observer {
            if (it != null) {
                (rvEpisodesList.adapter as EpisodeListAdapter).downloading(episodeModel, false)
                podcastViewModel.episodeModel = episodeModel
                insertTrigger.onNext(Unit)
            } else {
                Log.e(getString(R.string.error_down), getString(R.string.error_down_podcast))

                val text = getString(R.string.error_down_podcast)
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(requireActivity(), text, duration)
                toast.show()

                (rvEpisodesList.adapter as EpisodeListAdapter).downloading(episodeModel, false)
            }
        })
    }

    /**
     * The layout is given by resource id, so the dialog's views exist only after it has been
     * shown; showDialog relies on this by calling show first.
     */
    private fun setupDialog() {
        alertBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.myDialog
            )
        )

        alertBuilder!!.setView(R.layout.episode_alert_dialog)
        dialog = alertBuilder!!.create()
        dialog.setCancelable(true)
    }

    /**
     * Shows the dialog, then fills each optional field or hides it when empty. The button
     * listeners are set anew on each call so they act on the current item.
     */
    private fun showDialog(url: String, item: EpisodeModel) {
        dialog.show()

        if (dialog.findViewById<ImageView>(R.id.ivAlertImg) != null) {
            Glide.with(this).load(item.image)
                .apply(requestOptions)
                .into(dialog.findViewById<ImageView>(R.id.ivAlertImg)!!)
        }

        if (item.name.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.tvAlertTitle)?.text = item.name
            dialog.findViewById<TextView>(R.id.tvAlertTitle)?.visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.tvAlertTitle)?.visibility = View.GONE
        }

        if (item.date.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.tvAlertDate)?.text = formatDate(item.date)
            dialog.findViewById<TextView>(R.id.tvAlertDate)?.visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.tvAlertDate)?.visibility = View.GONE
        }

        if (item.description.isNotEmpty()) {
            dialog.findViewById<TextView>(R.id.tvAlertDesc)?.text = item.description
            dialog.findViewById<TextView>(R.id.tvAlertDesc)?.visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.tvAlertDesc)?.visibility = View.GONE
        }

        dialog.findViewById<Button>(R.id.btnAlertClose)?.onClick {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btnAlertDownload)?.onClick {
            downloadFile(url, item)
            (rvEpisodesList.adapter as EpisodeListAdapter).downloading(item, true)
            dialog.dismiss()
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns day plus standalone month name in the default
     * locale; unparsable input is logged and yields "".
     */
    private fun formatDate(stringDate: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var date: Date? = null
        try {
            date = sdf.parse(stringDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val newFormat = SimpleDateFormat("dd LLLL")
        return date?.let { newFormat.format(it) } ?: ""
    }

    /**
     * Builds the insert pipeline from insertTrigger and observes its outputs for this fragment's
     * lifecycle: true or false is logged, progress is ignored, errors are logged.
     */
    private fun insertEpisodeToRealmCall() {
        val insert: PodcastsViewModel.OutPutInsert = podcastViewModel.insertEpisodeRealm(
            PodcastsViewModel.InputInsert(insertTrigger)
        )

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
     * Same shape as the insert pipeline, fed by deleteTrigger.
     */
    private fun deleteEpisodeToRealmCall() {
        val delete: PodcastsViewModel.OutPutDelete = podcastViewModel.deleteEpisodeRealm(
            PodcastsViewModel.InputDelete(deleteTrigger)
        )

        delete.response.observe(this, Observer {
            if (it) {
                Log.e("DELETE EPISODE REALM", "DELETED")
            } else {
                Log.e("DELETE EPISODE REALM", "NOT DELETED")
            }
        })

        delete.backgroundWorkingProgress.observe(this, Observer {
        })

        delete.errorMessage.observe(this, Observer {
            Log.e("DELETE EPISODE REALM", "ERROR DELETING EPISODE")
        })
    }


    private fun setupMiniplayer() {
        lytMiniplayer = (activity as MainActivity).findViewById(R.id.lytMiniplayer)
        // Tapping the mini player opens RadioStationPlayer with no arguments and hides the mini
        // player.
        lytMiniplayer.onClick {
            (activity as MainActivity).popUpFragment(RadioStationPlayer(), null)
            lytMiniplayer.visibility = View.GONE
        }
    }

    /**
     * Pagination is stored on every successful response, even an empty page, so the scroll
     * listener always compares against the latest last_page.
     */
    private fun loadEpisodes(page: Int, podcastId: Int) {
        pbEpisodesRecycler?.visibility = View.VISIBLE

        podcastViewModel.getEpisodes(page, podcastId).observe(this, Observer {
            if (it != null && it.responseStatus == Response.STATUS_SUCCESS) {
                pagination = it.pagination
                pbEpisodesRecycler?.visibility = View.GONE
                if (it.data.size > 0) {
                    // notListed drops episodes already added, such as those loadPodcast appended
                    // from the podcast response.
                    episodeList.addAll(notListed(it.data))
                    rvEpisodesList.adapter?.notifyDataSetChanged()
                }
            } else {
                pbEpisodesRecycler?.visibility = View.GONE
            }
        })
    }
}
