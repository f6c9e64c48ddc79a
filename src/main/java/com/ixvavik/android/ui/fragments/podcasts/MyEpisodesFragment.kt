/*
 * Lists the podcast episodes kept by the shared podcasts view model, plays a tapped episode from
 * its local file and deletes a long-pressed one after confirmation. onCreateView builds the view
 * once, wires the adapter to the same list the stored-episodes observer refills, and subscribes to
 * the view model's delete pipeline. Deleting removes the file, pauses playback and hides the mini
 * player when that episode is the one playing, stores its id on the view model and emits on
 * deleteTrigger. Playing needs a signed-in user and an existing file in the app's files directory.
 */
package com.ixvavik.android.ui.fragments.podcasts

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.podcasts.MyEpisodeListAdapter
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.viewmodel.PodcastsViewModel

import io.reactivex.subjects.PublishSubject

import java.io.File

class MyEpisodesFragment : Fragment() {

    private var rootView: View? = null
    private var rvMyPodcastsList: RecyclerView? = null
    private var pbEpisodesList: ProgressBar? = null

    /**
     * Emits one Unit per successful file deletion; episodeID is set on the view model just before
     * each emission.
     */
    private val deleteTrigger = PublishSubject.create<Unit>()

    /**
     * This same instance is handed to the adapter, so the observer clears and refills it in place
     * instead of replacing it.
     */
    private val listRealmEpisodes = ArrayList<EpisodeModel>()
    private lateinit var podcastViewModel: PodcastsViewModel
    private lateinit var accountManager: AccountManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view and all observers are set up only on the first call; later calls return the
        // cached view, so the observers are not registered a second time.
        if (rootView == null) {

            //inflate layout
            rootView = inflater.inflate(R.layout.fragment_my_podcasts, container, false)

            //find views by id
            rvMyPodcastsList = rootView?.findViewById(R.id.rvMyPodcastsList)

            //initialize viewmodel
            podcastViewModel = ViewModelProviders.of(activity as MainActivity).get(PodcastsViewModel::class.java)

            pbEpisodesList = rootView?.findViewById(R.id.pbEpisodesList)

            configureAdapter()

            //observer and call for downloaded episodes
            getAllEpisodesFromRealmObserver()
            deleteEpisodeToRealmCall()
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set after onCreateView has run; both click handlers use it, so they depend on this
        // running first.
        accountManager = AccountManager(IxvavikApp.instance.applicationContext)
    }

    private fun configureAdapter() {
        rvMyPodcastsList?.layoutManager = LinearLayoutManager(activity)
        rvMyPodcastsList?.adapter = MyEpisodeListAdapter(listRealmEpisodes, activity as MainActivity, object : MyEpisodeListAdapter.OnItemClickListener {
            override fun onEpisodeClick(item: EpisodeModel) {
                if (accountManager.loadUser() == null) {
                    (activity as MainActivity).launchSignFlow()
                } else {
                    playEpisode(item)
                }
            }

            override fun onLongEpisodeClickListener(item: EpisodeModel) {
                // The file name is the last segment of the URL, e.g. "a/b/ep12.mp3" gives
                // "ep12.mp3"; playEpisode uses the same rule, so both look for the same file.
                val fileName = item.file_url.split("/").last()

                val outputDirectory = IxvavikApp.instance.applicationContext.filesDir
                val outputFile = File(outputDirectory, fileName)

                // When no local file exists, a long press does nothing.
                if (outputFile.exists()) {
                    val builder = AlertDialog.Builder(activity as MainActivity)
                    builder.setTitle(getString(R.string.delete_podcast))
                    builder.setMessage(getString(R.string.really_delete_podcast))

                    // The negative button carries the delete action and the positive button only
                    // closes the dialog.
                    builder.setNegativeButton(getString(R.string.delete)) { dialogInterface, i ->
                        deleteFile(outputFile, item)}

                    builder.setPositiveButton(getString(R.string.cancel)) { dialogInterface, i -> }

                    val dialog = builder.create()
                    dialog.show()
                }

            }
        })
        rvMyPodcastsList?.isNestedScrollingEnabled = false
    }

    private fun getAllEpisodesFromRealmObserver() {

        podcastViewModel.getEpisodesRealm().observe(this, Observer<List<EpisodeModel>> { episodes ->
            listRealmEpisodes.clear()
            episodes.map { listRealmEpisodes.add(it) }
            rvMyPodcastsList?.adapter?.notifyDataSetChanged()
        })

    }

    private fun deleteFile(file: File, item: EpisodeModel) {
        // If delete returns false, nothing else happens and no message is shown.
        if (file.delete()) {
            rvMyPodcastsList?.adapter?.notifyDataSetChanged()
            Toast.makeText(requireActivity(), getString(R.string.file_deleted), Toast.LENGTH_SHORT).show()

            // Compares with equals against the episode currently playing in the shared view model.
            if(item == podcastViewModel.playingEpisode.value) {
                (activity as MainActivity).pauseMusic()
                (activity as MainActivity).miniPlayerVisible(false)

                accountManager.setLastEpisodePlayed(null)
            }

            podcastViewModel.episodeID = item.id
            deleteTrigger.onNext(Unit)
        }
    }

    private fun playEpisode(item: EpisodeModel) {
        val fileName = item.file_url.split("/").last()

        val outputDirectory = IxvavikApp.instance.applicationContext.filesDir
        val outputFile = File(outputDirectory, fileName)

        if (outputFile.exists()) {
            val b = Bundle()

            // Clears the last station so only this episode is remembered as last played.
            accountManager.setLastStationPlayed(null)

            accountManager.setLastEpisodePlayed(item)

            b.putInt(Constants.playerType, MusicType.EPISODE.type)

            (activity as MainActivity).popUpFragment(RadioStationPlayer(), b)

            // Runs after the player fragment is shown, handing the file URI to the activity to
            // play.
            setEpisodeInfoOnPlayers(item, outputFile)

        } else {
           Toast.makeText(requireActivity(), getString(R.string.episode_not_found), Toast.LENGTH_SHORT).show()
        }
    }

    private fun setEpisodeInfoOnPlayers(episodeModel: EpisodeModel, file: File) {

        podcastViewModel.playingEpisode.value = episodeModel
        podcastViewModel.episodeModel = episodeModel
        (activity as MainActivity).setDataSource(Uri.fromFile(file).toString(), episodeModel, true)
    }

    private fun deleteEpisodeToRealmCall() {

        // The view model takes the trigger subject as input; its output exposes response, progress
        // and error LiveData, each observed with this fragment as lifecycle owner.
        podcastViewModel.deleteEpisodeRealm(PodcastsViewModel.InputDelete(deleteTrigger)).let {

            it.response.observe(this, Observer {
                if (it) {
                    Log.e("DELETE EPISODE REALM", "DELETED")
                } else {
                    Log.e("DELETE EPISODE REALM", "NOT DELETED")
                }
            })

            // Progress is observed but no handling is done on it.
            it.backgroundWorkingProgress.observe(this, Observer {
            })

            it.errorMessage.observe(this, Observer {
                Log.e("DELETE EPISODE REALM", "ERROR DELETING EPISODE")
            })
        }
    }
}
