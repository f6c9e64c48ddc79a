/*
 * Robolectric tests for the search screen opened from the drawer. Queries shorter than three
 * characters list nothing, while longer ones list matching stations and podcasts or show the
 * no-data label. Tapping a result opens the player. Answers that arrive after the query was
 * cleared or the screen was left must not change the list.
 */
package com.ixvavik.android

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.search.SearchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    // The search screen, opened from the home's drawer; returns its result list
    private fun openSearch(): RecyclerView {
        harness.home()
        harness.openDrawerItem(R.id.nav_search)
        harness.waitForFragment<SearchFragment>()
        return harness.view(R.id.rvSearchList) as RecyclerView
    }

    @Test
    fun searchListsMatchingStationsAndPodcastsFromThreeCharacters() {
        val results = openSearch()

        // Two characters are below the three-character minimum. After a fixed half-second sleep
        // and idling, enough time for an answer had a request been sent, the list must still be
        // empty.
        harness.type(R.id.searchViewAutoCompleteToolbar, "ja")
        Thread.sleep(500)
        harness.idle()
        assertEquals(0, results.adapter!!.itemCount)

        harness.type(R.id.searchViewAutoCompleteToolbar, "rock")
        // "rock" matches one station and one podcast, and the station is listed first.
        harness.waitFor("results") { results.adapter!!.itemCount == 2 }
        assertEquals(listOf("Ixvavik Rock FM", "Rock Legends"), (0 until 2).map {
            harness.text(R.id.tvSearchItemName, harness.row(R.id.rvSearchList, it))
        })
        assertEquals(View.GONE, harness.view(R.id.tvSearchNoData).visibility)

        harness.type(R.id.searchViewAutoCompleteToolbar, "zzzq")
        harness.waitFor("no data") { results.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, harness.view(R.id.tvSearchNoData).visibility)

        // "jaz" has exactly three characters, the shortest query that searches; its first result
        // is the station to open.
        harness.type(R.id.searchViewAutoCompleteToolbar, "jaz")
        harness.row(R.id.rvSearchList, 0).performClick()
        harness.waitForFragment<RadioStationPlayer>()
        assertEquals("Blue Note Lounge", harness.text(R.id.tvMiniPlayerDesc))
    }

    @Test
    fun anAnswerThatComesLateChangesNothing() {
        val results = openSearch()
        val field = harness.view(R.id.searchViewAutoCompleteToolbar) as EditText

        // The field cleared before the answer for "rock" comes
        field.setText("rock")
        field.setText("")
        // The progress bar going away marks the answer's arrival; the list must still be empty and
        // the no-data label visible, so the answer for "rock" was dropped.
        harness.waitFor("the answer") { harness.view(R.id.pbSearch).visibility == View.GONE }
        assertEquals(0, results.adapter!!.itemCount)
        assertEquals(View.VISIBLE, harness.view(R.id.tvSearchNoData).visibility)

        // The screen left before a failing search answers
        harness.server.stop()
        field.setText("rock")
        // With the activity stopped while a search against the stopped server is pending, the
        // sleep and idle let the failure arrive. The test passes as long as nothing throws.
        harness.stop()
        Thread.sleep(500)
        harness.idle()
    }
}
