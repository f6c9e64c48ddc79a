package com.ixvavik.android

import android.view.View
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

    @Test
    fun searchListsMatchingStationsAndPodcastsFromThreeCharacters() {
        harness.home()
        harness.openDrawerItem(R.id.nav_search)
        harness.waitForFragment<SearchFragment>()
        val results = harness.view(R.id.rvSearchList) as RecyclerView

        harness.type(R.id.searchViewAutoCompleteToolbar, "ja")
        Thread.sleep(500)
        harness.idle()
        assertEquals(0, results.adapter!!.itemCount)

        harness.type(R.id.searchViewAutoCompleteToolbar, "rock")
        harness.waitFor("results") { results.adapter!!.itemCount == 2 }
        assertEquals(listOf("Ixvavik Rock FM", "Rock Legends"), (0 until 2).map {
            harness.text(R.id.tvSearchItemName, harness.row(R.id.rvSearchList, it))
        })
        assertEquals(View.GONE, harness.view(R.id.tvSearchNoData).visibility)

        harness.type(R.id.searchViewAutoCompleteToolbar, "zzzq")
        harness.waitFor("no data") { results.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, harness.view(R.id.tvSearchNoData).visibility)

        harness.type(R.id.searchViewAutoCompleteToolbar, "jaz")
        harness.row(R.id.rvSearchList, 0).performClick()
        harness.waitForFragment<RadioStationPlayer>()
        assertEquals("Blue Note Lounge", harness.text(R.id.tvMiniPlayerDesc))
    }
}
