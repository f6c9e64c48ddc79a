package com.ixvavik.android

import androidx.drawerlayout.widget.DrawerLayout
import com.ixvavik.android.ui.fragments.SplashFragment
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

    // Without the backend the station load fails and the splash stays
    @Test
    fun launchShowsSplashAndDrawer() {
        harness.server.stop()
        harness.launch()
        Thread.sleep(500)
        harness.idle()
        assertTrue(harness.current() is SplashFragment)
        assertTrue(harness.view(R.id.drawer_layout) is DrawerLayout)
    }
}
