/*
 * Checks the stations home against the stub server's seeded data. It covers six stations, featured
 * and popular rows in the server's order, and a sign flow started on first launch only. It also
 * covers favourites and the mini player for a stored user, the recent row after going away and
 * back, and each drawer section.
 */
package com.ixvavik.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.ui.adapters.stations.HomeFavStationsListAdapter
import com.ixvavik.android.ui.fragments.NewsFragment
import com.ixvavik.android.ui.fragments.podcasts.TabsPodcastFragment
import com.ixvavik.android.ui.fragments.search.SearchFragment
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    /**
     * Reads the adapter's backing list rather than the views, so rows off screen count too.
     */
    private fun ids(listId: Int) =
        (harness.activity.findViewById<RecyclerView>(listId).adapter as HomeFavStationsListAdapter).radioList.map { it.id }

    @Test
    fun startEndsOnTheHomeAndOpensTheSignFlowOnlyOnce() {
        val activity = harness.home()
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.rvHomeStationsList).adapter!!.itemCount)
        // Robolectric removes a started intent when it is read, so this read also clears the queue
        // for later checks.
        assertEquals(SignActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // stop destroys the activity but keeps the server and stored state, so the second home()
        // is a later launch that must not start the sign flow again.
        harness.stop()
        harness.home()
        assertNull(shadowOf(harness.activity).nextStartedActivity)
    }

    @Test
    fun storedUserGetsFavouritesFromTheServerAndTheMiniPlayerTheLastStation() {
        harness.signIn()
        // The last station is stored before launch, so the mini player must show it on start.
        harness.accountManager.setLastStationPlayed(RadioStationModel(id = 4, name = "City News Radio"))
        harness.home()
        harness.waitFor("favourites") { ids(R.id.rvHomeFavList) == listOf(2) }
        assertEquals(View.VISIBLE, harness.view(R.id.lytMiniplayer).visibility)
        assertEquals("City News Radio", harness.text(R.id.tvMiniPlayerDesc))
    }

    @Test
    fun featuredAndPopularListsFollowTheServersData() {
        harness.home()
        assertEquals(listOf(1, 2, 4), ids(R.id.rvHomeFeaturedList))
        // The popular order differs from id order, so the row has to follow the server's ranking.
        assertEquals(listOf(2, 1, 6, 3, 4, 5), ids(R.id.rvHomePopularList))
    }

    @Test
    fun theHomeListsEachRecentStationOnceAfterComingBack() {
        // One stored recent station must appear exactly once, both on first show and after
        // returning from search.
        harness.accountManager.setRecentPlayed(RadioStationModel(id = 3, name = "Blue Note Lounge", last_played = 1))
        harness.home()
        assertEquals(listOf(3), ids(R.id.rvHomeRecentList))
        harness.openDrawerItem(R.id.nav_search)
        harness.waitForFragment<SearchFragment>()
        harness.click(R.id.ivSearchBack)
        harness.waitForFragment<StationsFragment>()
        assertEquals(listOf(3), ids(R.id.rvHomeRecentList))
    }

    @Test
    fun drawerOpensEachSection() {
        val activity = harness.home()
        fun open(item: Int) = harness.openDrawerItem(item)

        open(R.id.nav_podcast)
        harness.waitForFragment<TabsPodcastFragment>()
        open(R.id.nav_news)
        harness.waitForFragment<NewsFragment>()
        open(R.id.nav_search)
        harness.waitForFragment<SearchFragment>()
        open(R.id.nav_stations)
        harness.waitForFragment<StationsFragment>()
        // Consumes the first launch's sign intent, so the next read sees only the one the account
        // item starts.
        shadowOf(activity).nextStartedActivity // the first launch's sign flow
        open(R.id.nav_account)
        assertEquals(SignActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
