/*
 * Robolectric tests for the podcast grid, podcast detail, episode downloads and the My episodes
 * tab. The helpers open the podcast tab from the drawer or open its first podcast. They read the
 * expected episode names straight from the test API, scroll a NestedScrollView to its end to load
 * the next page, and list the episode ids stored in Realm. One test changes the default time zone,
 * so tearDown restores the zone saved when the test instance was built.
 */
package com.ixvavik.android

import android.app.Notification
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.appsflyer.AppsFlyerLib
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.repository.episode.entities.RLMEpisode
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.podcasts.PodcastDetailFragment
import com.ixvavik.android.ui.fragments.podcasts.TabsPodcastFragment
import com.ixvavik.android.ui.fragments.search.SearchFragment
import com.ixvavik.android.usecase.InsertEpisodeUseCase
import com.ixvavik.android.viewmodel.RadioStationsViewModel
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PodcastsTest {
    private val harness = AppHarness()
    /**
     * Read at construction, before any test changes it, so that tearDown can put the JVM-wide
     * default back for the tests that follow.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        harness.close()
        TimeZone.setDefault(zone)
    }

    private fun podcasts(): RecyclerView {
        harness.home()
        harness.openDrawerItem(R.id.nav_podcast)
        harness.waitForFragment<TabsPodcastFragment>()
        return harness.view(R.id.rvHomePodcastsList) as RecyclerView
    }

    private fun openFirstPodcast(): RecyclerView {
        podcasts()
        harness.row(R.id.rvHomePodcastsList, 0).performClick()
        harness.waitForFragment<PodcastDetailFragment>()
        return harness.view(R.id.rvEpisodesList) as RecyclerView
    }

    /**
     * Requests the given episodes page from the test API, takes its "data" array and maps each
     * object to its "name". This gives the names, in order, that the detail list must show for
     * that page.
     */
    private fun episodeNames(page: Int) =
        harness.api("podcasts/1/episodes?page=$page").asJsonObject["data"].asJsonArray.map { it.asJsonObject["name"].asString }

    /**
     * Reads the name label of every row from index 0 up to the adapter's item count, so the result
     * covers all bound items and not only one page.
     */
    private fun listedNames(episodes: RecyclerView) =
        (0 until episodes.adapter!!.itemCount).map { harness.text(R.id.tvPodcastListItemName, harness.row(R.id.rvEpisodesList, it)) }

    private fun scrollToTheEnd(id: Int) {
        val scroll = harness.view(id) as NestedScrollView
        // Scrolling to the bottom of the scroll view's single child reaches the end of the
        // content, which is where the next page load starts.
        scroll.scrollTo(0, scroll.getChildAt(0).bottom)
        harness.frameDrawn(scroll)
    }

    /**
     * Opens the default Realm and maps every stored RLMEpisode to its id, in query order.
     */
    private fun storedEpisodeIds() = Realm.getDefaultInstance().where(RLMEpisode::class.java).findAll().map { it.id }

    /**
     * The drawable of row 0's action icon shows the download state: download before a download,
     * and check_circle once the file is stored.
     */
    private fun actionIcon(list: RecyclerView) =
        harness.icon(harness.row(list.id, 0).findViewById(R.id.ivPodcastListItemAction))

    /**
     * The first page binds 7 items, with view type 1 at index 6. After scrolling to the end there
     * are 10 items, and type 1 is at index 9, the last index of each loaded state.
     */
    @Test
    fun podcastsArePagedWithAnAdCellAndTheDetailShowsTheEpisodes() {
        val grid = podcasts()
        harness.waitFor("first page") { grid.adapter!!.itemCount == 7 }
        assertEquals(1, grid.adapter!!.getItemViewType(6))
        scrollToTheEnd(R.id.nsHomePodcastsList)
        harness.waitFor("second page") { grid.adapter!!.itemCount == 10 }
        assertEquals(1, grid.adapter!!.getItemViewType(9))

        harness.row(R.id.rvHomePodcastsList, 0).performClick()
        harness.waitForFragment<PodcastDetailFragment>()
        harness.waitFor("podcast") { harness.text(R.id.tvPodcastName) == "Rock Legends" }
        assertEquals("Rock", harness.text(R.id.tvCategoryName))
        val episodes = harness.view(R.id.rvEpisodesList) as RecyclerView
        val names = episodeNames(1)
        // The wait only needs the first page's count; the equality check then compares every bound
        // name with page one from the API, so any extra rows would fail it.
        harness.waitFor("episodes") { episodes.adapter!!.itemCount >= names.size }
        assertEquals(names, listedNames(episodes))
    }

    @Test
    fun aFailedRefreshLeavesNoStalePodcasts() {
        val grid = podcasts()
        harness.waitFor("first page") { grid.adapter!!.itemCount == 7 }
        harness.server.stop()
        harness.pullToRefresh(R.id.srlHomePodcasts)
        harness.waitFor("refresh answered") { !harness.refreshing(R.id.srlHomePodcasts) }
        harness.idle()
        assertEquals(0, grid.childCount)
    }

    /**
     * The detail is paged from 5 to 7 episodes, then left for search and reopened with the back
     * button. The list must show exactly page one again, not the 7 items gathered before.
     */
    @Test
    fun comingBackToAPodcastListsItsFirstPageAgain() {
        val episodes = openFirstPodcast()
        harness.waitFor("first page") { episodes.adapter!!.itemCount == 5 }
        scrollToTheEnd(R.id.nsPodcastDetail)
        harness.waitFor("second page") { episodes.adapter!!.itemCount == 7 }
        harness.openDrawerItem(R.id.nav_search)
        harness.waitForFragment<SearchFragment>()
        harness.click(R.id.ivSearchBack)
        harness.waitForFragment<PodcastDetailFragment>()
        val again = harness.view(R.id.rvEpisodesList) as RecyclerView
        harness.waitFor("episodes") { again.adapter!!.itemCount > 0 }
        assertEquals(episodeNames(1), listedNames(again))
    }

    /**
     * The first episode of the podcast in row 2 has a date with no time part. It must still be
     * listed, and both the row's date label and the dialog's date show empty text.
     */
    @Test
    fun anEpisodeDatedWithoutATimeIsListedAndOpensItsDialog() {
        harness.signIn()
        podcasts()
        harness.row(R.id.rvHomePodcastsList, 2).performClick()
        harness.waitForFragment<PodcastDetailFragment>()
        val row = harness.row(R.id.rvEpisodesList, 0)
        assertEquals(listOf("Wednesday Headlines", ""), listOf(R.id.tvPodcastListItemName, R.id.tvPodcastListItemDate).map { harness.text(it, row) })
        row.performClick()
        assertEquals("", harness.latestDialog().findViewById<TextView>(R.id.tvAlertDate)!!.text.toString())
    }

    /**
     * Tapping row 0 opens the episode dialog, and its Download button must produce the file, the
     * check_circle icon and a Realm entry for episode 7 alone. The stored-ids check expects
     * exactly one entry, so the episode must not already be stored when this runs.
     */
    private fun download(episodes: RecyclerView, file: File) {
        harness.row(R.id.rvEpisodesList, 0).performClick()
        val dialog = harness.latestDialog()
        assertEquals(listOf("Farewell Tour", "12 April"), listOf(R.id.tvAlertTitle, R.id.tvAlertDate).map { dialog.findViewById<TextView>(it)!!.text.toString() })
        dialog.findViewById<Button>(R.id.btnAlertDownload)!!.performClick()
        harness.waitFor("download") { file.exists() && actionIcon(episodes) == R.drawable.check_circle }
        harness.waitFor("stored episode") { storedEpisodeIds() == listOf(7) }
    }

    @Test
    fun aCancelledDownloadWritesNoFile() {
        harness.signIn()
        val episodes = openFirstPodcast()
        val row = harness.row(R.id.rvEpisodesList, 0)
        row.performClick()
        harness.latestDialog().findViewById<Button>(R.id.btnAlertDownload)!!.performClick()
        row.performClick() // a tap on an episode that is downloading cancels it
        // Two half-second sleeps, each followed by idling the main looper, give the cancelled
        // transfer real time to stop before the test checks that no file exists and the download
        // icon is back.
        repeat(2) {
            Thread.sleep(500)
            harness.idle()
        }
        assertFalse(File(harness.app.filesDir, "ep-7.wav").exists())
        assertEquals(R.drawable.download, actionIcon(episodes))
    }

    @Test
    fun anEpisodeDownloadsIsDeletedAndPlays() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")) // a half-hour zone shifts no time the player shows
        harness.signIn()
        val episodes = openFirstPodcast()
        val file = File(harness.app.filesDir, "ep-7.wav")
        download(episodes, file)
        // A long press offers deletion, and the dialog's negative button performs it; the wait
        // requires both the file and the Realm entry to be gone.
        harness.row(R.id.rvEpisodesList, 0).performLongClick()
        harness.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        harness.waitFor("deleted") { !file.exists() && storedEpisodeIds().isEmpty() }

        // Downloading again after the delete also shows that a deleted episode can be stored anew.
        download(episodes, file)
        harness.row(R.id.rvEpisodesList, 0).performClick()
        // Tapping a stored episode opens the player in podcast mode, where the podcast controls
        // are visible and the episode name replaces a station title.
        harness.waitForFragment<RadioStationPlayer>()
        assertEquals(View.VISIBLE, harness.view(R.id.rlPodcastPlayerControls).visibility)
        assertEquals("Farewell Tour", harness.text(R.id.tvPlayerInfoName))
        harness.waitFor("duration") { harness.text(R.id.tvPlayerDuration) == "00:02" }
        // Events logged so far are counted, and the wait drops that many, so only events sent
        // after pressing play can satisfy it.
        val events = AppsFlyerLib.getInstance().events.size
        harness.click(R.id.ivPlayerControlsPlay)
        harness.waitFor("minutes consumed") {
            AppsFlyerLib.getInstance().events.drop(events).any { it.first == "minutes_consumed" }
        }
        assertEquals(7, harness.accountManager.loadLastEpisodePlayed()!!.id)
        harness.waitFor("notification title") {
            shadowOf(harness.activity.mService!!).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Farewell Tour"
        }

        // One progress report a second, however often the player's state changed
        var reports = 0
        // LiveData delivers its current value to a new observer at once, so the count is reset
        // right after subscribing to count only new reports.
        ViewModelProviders.of(harness.activity).get(RadioStationsViewModel::class.java).playingSongProgress.observeForever { reports++ }
        reports = 0
        // This advances the main looper's clock by 3 seconds. At one report a second that makes 3,
        // and the limit of 4 allows one report at a boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue("$reports progress reports in 3 s", reports <= 4)
    }

    /**
     * Episode 9 is stored directly, and the app's onCreate runs again. The My episodes tab, page 1
     * of the pager, must list the episode from Realm, and tapping it must show the
     * episode_not_found toast.
     */
    @Test
    fun myEpisodesListsTheStoredEpisodesAgainAfterARestart() {
        harness.signIn()
        val episode = EpisodeModel(id = 9, name = "Swing Era", date = "2024-04-09 20:00:00", file_url = "ep-9.wav", podcast_id = 2)
        // subscribe() starts the insert; without it the use case would do nothing.
        InsertEpisodeUseCase().execute(episode).subscribe()
        harness.waitFor("stored episode") { storedEpisodeIds() == listOf(9) }
        harness.app.onCreate() // the app starts again: Realm reads its file
        podcasts()
        (harness.view(R.id.vpPodcastTabs) as ViewPager).currentItem = 1
        harness.waitFor("my episodes") { harness.text(R.id.tvPodcastListItemName, harness.row(R.id.rvMyPodcastsList, 0)) == "Swing Era" }
        harness.row(R.id.rvMyPodcastsList, 0).performClick()
        assertEquals(harness.app.getString(R.string.episode_not_found), ShadowToast.getTextOfLatestToast())
    }
}
