package com.ixvavik.android

import androidx.drawerlayout.widget.DrawerLayout
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    // Without the backend the station load fails and the splash still moves on to the home
    @Test
    fun launchWithoutTheBackendEndsOnTheHomeWithItsDrawer() {
        harness.server.stop()
        harness.launch()
        harness.waitForFragment<StationsFragment>()
        assertTrue(harness.view(R.id.drawer_layout) is DrawerLayout)
    }
}
