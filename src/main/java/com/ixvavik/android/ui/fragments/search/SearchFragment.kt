/*
 * Search screen that queries two Algolia indices, stations and podcasts, as the user types, and
 * shows both kinds of hits in one list. The view is inflated and wired once, then reused. Typed
 * text goes through the text watcher into searchCall. searchCall merges each response into the
 * shared list and refreshes the adapter. Clicking a hit either starts the station player or opens
 * podcast details. afterTextChange is shared between the watcher and the search callback, so a
 * reply for outdated text is ignored.
 */
package com.ixvavik.android.ui.fragments.search

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.saas.Client
import com.algolia.search.saas.IndexQuery
import com.algolia.search.saas.Query
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.algolia_search.AlgoliaModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.adapters.search.SearchListAdapter
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.podcasts.PodcastDetailFragment
import com.ixvavik.android.ui.uiutils.parseAlgoliaResponse
import com.ixvavik.android.util.AccountManager
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.ixvavik.android.viewmodel.RadioStationsViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class SearchFragment : Fragment() {

    /**
     * Each index returns at most 5 hits, so the list holds at most 10 rows: stations first, then
     * podcasts.
     */
    private val HITSPERPAGE = 5
    var app: IxvavikApp? = null
    /**
     * No query is sent below this length. Typing "ja" shows the clear button but searches nothing;
     * "jaz" sends a query.
     */
    private val MINCHARACTERS = 3

    private lateinit var lytMiniplayer: RelativeLayout
    private var pbSearch: ProgressBar? = null
    private var tvSearchNoData: TextView? = null
    private var ivSearchBack: ImageView? = null
    private var rvSearchList: RecyclerView? = null
    private var searchViewAutoCompleteToolbar: AutoCompleteTextView? = null
    private var ibAutoCompleteRemoveText: ImageButton? = null

    /**
     * Cleared and refilled in place rather than reassigned, so the instance given to
     * SearchListAdapter stays the one that changes. Holds RadioStationModel and PodcastModel items
     * mixed.
     */
    private var list = ArrayList<Any?>()

    /**
     * Replaced by every successful parse in searchCall; its previous contents are cleared first.
     */
    private var algoliaModel: AlgoliaModel =
        AlgoliaModel(arrayListOf(), arrayListOf())

    private lateinit var radioStationsViewModel: RadioStationsViewModel
    /**
     * Snapshots of the field text from beforeTextChanged and afterTextChanged. Comparing them
     * skips callbacks where the text did not really change.
     */
    private var beforeTextChange = ""
    private var afterTextChange = ""
    /**
     * Cached so that returning to this fragment reuses the same view. The listeners are then not
     * registered a second time.
     */
    private var rootView: View? = null

    private lateinit var accountManager: AccountManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs only on the first inflation. On later calls the existing view, adapter and watcher
        // are kept as they are.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false)
            app = context?.getApplicationContext() as IxvavikApp
            radioStationsViewModel =
                ViewModelProviders.of(activity as MainActivity).get(RadioStationsViewModel::class.java)
            accountManager = AccountManager(IxvavikApp.instance.applicationContext)

            rvSearchList = rootView!!.findViewById(R.id.rvSearchList)
            pbSearch = rootView!!.findViewById(R.id.pbSearch)
            tvSearchNoData = rootView!!.findViewById(R.id.tvSearchNoData)
            ivSearchBack = rootView!!.findViewById(R.id.ivSearchBack)
            ibAutoCompleteRemoveText = rootView!!.findViewById(R.id.ibAutoCompleteRemoveText)
            searchViewAutoCompleteToolbar = rootView!!.findViewById(R.id.searchViewAutoCompleteToolbar)

            setupAdapters()
            setUpSearchView()
        }
        (activity as MainActivity).appBarVisible(false)
        activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility = View.GONE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionLeft).visibility =View.GONE
        (activity as MainActivity).findViewById<ImageView>(R.id.genericToolbarActionHome).visibility =View.GONE
        (activity as MainActivity).findViewById<TextView>(R.id.genericToolbarAction).visibility =View.GONE
        
        (activity as MainActivity).setupMiniPlayer()

        return rootView
    }


    // Called when the Fragment's parent Activity is fully created
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The back icon hides the keyboard before popping the back stack, so the keyboard does not
        // stay over the previous screen.
        ivSearchBack?.onClick {

            view?.let { hideKeyboard(it) }
            (activity as MainActivity).popBackstack(null)
        }

    }

     /**
      * Both click listeners hide the keyboard before navigating away.
      */
     private fun setupAdapters() {
        rvSearchList?.layoutManager = LinearLayoutManager(activity)
        rvSearchList?.adapter = SearchListAdapter(list,
                // Radio station item click listener
                object : SearchListAdapter.OnStationItemClickListener {
                    override fun onStationClick(item: RadioStationModel) {
                        view?.let { hideKeyboard(it) }
                        launchPlayer(item)
                        (activity as MainActivity).setDataSource(item, true)
                    }
                },
                // Podcast item click listener
                object : SearchListAdapter.OnPodcastItemClickListener {
                    override fun onPodcastClick(item: PodcastModel) {
                        view?.let { hideKeyboard(it) }
                        val bundle = Bundle()
                        bundle.putInt(Constants.podcastId, item.id)
                        (activity as MainActivity).replaceFragment(PodcastDetailFragment(), bundle, true)
                    }
                })
    }

    private fun setUpSearchView() {

        searchViewAutoCompleteToolbar?.addTextChangedListener(object : TextWatcher {
            // Runs only when the text differs from its state before the edit. Blank text ("" or "
            // ") empties the results and shows the no-data label. Any non-blank text shows the
            // clear button.
            override fun afterTextChanged(editable: Editable?) {

                afterTextChange = editable.toString()

                if (beforeTextChange != afterTextChange) {

                    if (afterTextChange.isBlank()) {
                        ibAutoCompleteRemoveText?.visibility = View.INVISIBLE
                        this@SearchFragment.list.clear()
                        rvSearchList?.adapter?.notifyDataSetChanged()
                        tvSearchNoData?.visibility = View.VISIBLE
                    } else {
                        ibAutoCompleteRemoveText?.visibility = View.VISIBLE
                    }

                    // Blank input never reaches searchCall, even if its length is at least
                    // MINCHARACTERS. For example, three spaces do not start a search.
                    if (!afterTextChange.isBlank()) {
                        if (afterTextChange.length >= MINCHARACTERS) {
                            searchCall(afterTextChange)
                        }
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                beforeTextChange = p0.toString()
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // Setting the text to "" also fires the watcher's blank branch, which clears the same
        // list. The explicit clear here repeats that work and is harmless.
        ibAutoCompleteRemoveText?.onClick {
            (activity as MainActivity).findViewById<AutoCompleteTextView>(R.id.searchViewAutoCompleteToolbar)
                    .setText("")
            this@SearchFragment.list.clear()
            rvSearchList?.adapter?.notifyDataSetChanged()
            tvSearchNoData?.visibility = View.VISIBLE
        }
    }

    /**
     * Sends one request with two queries, one per index, using the same text. The progress bar
     * stays visible until the callback runs.
     */
    private fun searchCall(string: String) {
        pbSearch?.visibility = View.VISIBLE
        val queries = ArrayList<IndexQuery>()
        queries.add(
                IndexQuery(
                        getString(R.string.algolia_query_stations), Query(string).setHitsPerPage(HITSPERPAGE)
                )
        )
        queries.add(
                IndexQuery(
                        getString(R.string.algolia_query_podcasts), Query(string).setHitsPerPage(HITSPERPAGE)
                )
        )
        // With MultipleQueriesStrategy.NONE both queries are always executed. The callback first
        // hides the progress bar, even for a reply that is then discarded.
        app?.client?.multipleQueriesAsync(queries, Client.MultipleQueriesStrategy.NONE) { content, error ->

            pbSearch?.visibility = View.GONE
            // An answer for text the field no longer holds is dropped
            if (string != afterTextChange) return@multipleQueriesAsync
            // A non-null error with an empty or null message is treated as success. In that case
            // content is still parsed.
            if (error == null || error.message.isNullOrEmpty()) {

                algoliaModel.stations.clear()
                algoliaModel.podcasts.clear()
                // The parsed model fully replaces the list contents. If both indices return
                // nothing, the no-data label is shown.
                algoliaModel = parseAlgoliaResponse(content.toString())
                this@SearchFragment.list.clear()
                this@SearchFragment.list.addAll(algoliaModel.stations)
                this@SearchFragment.list.addAll(algoliaModel.podcasts)

                rvSearchList?.adapter?.notifyDataSetChanged()

                if (this@SearchFragment.list.isEmpty()) {
                    tvSearchNoData?.visibility = View.VISIBLE
                } else {
                    tvSearchNoData?.visibility = View.GONE
                }

            } else {
                // On failure the previous results stay in the list, and only the toast and the
                // no-data label are shown.
                context?.let { Toast.makeText(it, it.getString(R.string.some_error), Toast.LENGTH_SHORT).show() }
                tvSearchNoData?.visibility = View.VISIBLE
            }
        }
    }
    
    /**
     * Clears the last episode before recording this station as the last one played. It then
     * publishes the station to the activity-scoped RadioStationsViewModel, so other fragments
     * sharing that model see it, and finally opens the player with the STATION type.
     */
    private fun launchPlayer(radioStationModel: RadioStationModel) {
        accountManager.setLastEpisodePlayed(null)
        accountManager.setLastStationPlayed(radioStationModel)
        radioStationsViewModel.playingStation.value = radioStationModel
        val bundle = Bundle()
        bundle.putInt(Constants.playerType, MusicType.STATION.type)
        
        (activity as MainActivity).popUpFragment(RadioStationPlayer(), bundle)
    }

    /**
     * Clicking the mini player opens the player without a bundle and hides the mini player.
     */
    private fun setupMiniplayer() {
        lytMiniplayer = (activity as MainActivity).findViewById(R.id.lytMiniplayer)
        lytMiniplayer.onClick {
            (activity as MainActivity).popUpFragment(RadioStationPlayer(), null)
            lytMiniplayer.visibility = View.GONE
        }
    }

    
    /**
     * Returns whether the keyboard was actually hidden; every caller here ignores the result.
     */
    private fun hideKeyboard( view: View): Boolean{
        val imm = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        return  imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
