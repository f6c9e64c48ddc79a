package com.ixvavik.android

import androidx.drawerlayout.widget.DrawerLayout
import com.ixvavik.android.ui.fragments.SplashFragment
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    @Test
    fun launchShowsSplashAndDrawer() {
        val activity = harness.launch()
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        println(activity.supportFragmentManager.fragments)
        harness.waitFor("home", 10000) { activity.supportFragmentManager.fragments.none { it is SplashFragment } }
        println(harness.screenTexts())
    }
}
