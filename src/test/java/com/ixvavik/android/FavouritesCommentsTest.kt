/*
 * Tests favourites and comments end to end. Each test drives the UI through AppHarness and checks
 * the result against the stub server's own API. Favourite toggles are checked on the player icon,
 * the server's stored set and the home row. Comments are checked for order, posting, paging,
 * refusal of blank text and emptying on a failed refresh.
 */
package com.ixvavik.android

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.ui.adapters.stations.HomeFavStationsListAdapter
import com.ixvavik.android.ui.fragments.player.AddCommentFragment
import com.ixvavik.android.ui.fragments.player.CommentsFragment
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavouritesCommentsTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own harness and stub
     * server; tearDown closes it.
     */
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    /**
     * waitForFragment infers RadioStationPlayer from the return type, so this waits until the
     * player is the current fragment.
     */
    private fun playFirstStation(): RadioStationPlayer {
        harness.row(R.id.rvHomeStationsList, 0).performClick()
        return harness.waitForFragment()
    }

    // Signed in, the comments of the first station, first page loaded
    private fun openComments(): CommentsFragment {
        harness.signIn()
        harness.home()
        playFirstStation()
        harness.click(R.id.ivPlayerComments)
        val comments = harness.waitForFragment<CommentsFragment>()
        // The seeded stub serves ten comments on the first page, so the list is fully loaded once
        // its size reaches 10.
        harness.waitFor("first page") { comments.commentList.size == 10 }
        return comments
    }

    private fun serverFavourites(token: String?) = harness.api("favourites", token = token)
        .asJsonObject["favourites"].asJsonArray.map { it.asInt }.toSet()

    @Test
    fun theHeartTogglesAFavouriteThatLeavingThePlayerSaves() {
        val token = harness.signIn().token
        harness.home()
        playFirstStation()
        harness.click(R.id.ivPlayerFav)
        assertEquals(R.drawable.ic_fav_check, harness.icon(harness.view(R.id.ivPlayerFav)))
        harness.click(R.id.ivPlayerMinimize)
        // The seeded user already has station 2, so adding the first station (id 1) gives {1, 2}.
        // The save happens on leaving the player, not on the tap.
        harness.waitFor("saved favourites") { serverFavourites(token) == setOf(1, 2) }
        harness.waitForFragment<StationsFragment>()
        val favList = harness.view(R.id.rvHomeFavList) as RecyclerView
        harness.waitFor("home favourites") {
            (favList.adapter as HomeFavStationsListAdapter).radioList.map { it.id }.toSet() == setOf(1, 2)
        }

        playFirstStation()
        harness.click(R.id.ivPlayerFav)
        assertEquals(R.drawable.ic_fav_uncheck, harness.icon(harness.view(R.id.ivPlayerFav)))
        // Back is the second way out of the player and must save too; the stored local favourites
        // must then match the server's {2}.
        harness.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        harness.waitFor("removed favourite") { serverFavourites(token) == setOf(2) }
        assertEquals(arrayListOf(2), harness.accountManager.getFavourites())
    }

    @Test
    fun commentsAreListedNewestFirstAndAPostAddsOne() {
        val comments = openComments()
        // The server's first item on page 1 is the newest comment, and it must be the first row
        // shown.
        val newest = harness.api("stations/1/comments?page=1").asJsonObject["data"].asJsonArray[0].asJsonObject
        assertEquals(newest["comment"].asString, comments.commentList[0].comment)

        harness.click(R.id.fabCommentsAdd)
        harness.waitForFragment<AddCommentFragment>()
        // The send action stays hidden until the comment field has text.
        assertEquals(View.GONE, harness.view(R.id.genericToolbarAction).visibility)
        harness.type(R.id.etAddNewComment, "What a great set tonight")
        assertEquals(View.VISIBLE, harness.view(R.id.genericToolbarAction).visibility)
        harness.click(R.id.genericToolbarAction)
        harness.waitFor("the new comment listed") {
            (harness.current() as? CommentsFragment)?.commentList?.firstOrNull()?.comment == "What a great set tonight"
        }
    }

    @Test
    fun aFailedRefreshLeavesNoStaleComments() {
        openComments()
        // With the server down the refresh fails, and the list must be emptied rather than keep
        // the first page.
        harness.server.stop()
        harness.pullToRefresh(R.id.srlComments)
        harness.waitFor("refresh answered") { !harness.refreshing(R.id.srlComments) }
        // One more idle lets the RecyclerView lay out the emptied list before its children are
        // counted.
        harness.idle()
        assertEquals(0, (harness.view(R.id.rvComments) as RecyclerView).childCount)
    }

    @Test
    fun scrollingLoadsTheNextPageAndABlankPostIsRefused() {
        val comments = openComments()
        (harness.view(R.id.rvComments) as RecyclerView).scrollBy(0, 5000)
        harness.waitFor("second page") { comments.commentList.size == 12 }

        harness.click(R.id.fabCommentsAdd)
        harness.waitForFragment<AddCommentFragment>()
        harness.type(R.id.etAddNewComment, "   ")
        harness.click(R.id.genericToolbarAction)
        // For the blank post, the test waits for the progress bar to hide, then sleeps and idles
        // so any delayed navigation can happen. It then checks the screen is still
        // AddCommentFragment and that page 2 still holds two comments.
        harness.waitFor("the answer") { harness.view(R.id.pbAddComment).visibility == View.GONE }
        Thread.sleep(300)
        harness.idle()
        assertEquals(AddCommentFragment::class.java, harness.current()!!.javaClass)
        assertEquals(2, harness.api("stations/1/comments?page=2").asJsonObject["data"].asJsonArray.size())
    }
}
