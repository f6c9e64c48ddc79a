/*
 * Runs the app once against the stub server and prints what it sees. It reports the fragment shown
 * after launch, then the activity that first launch started. Once more than ten texts are on
 * screen it prints the stations home's texts. It asserts nothing beyond the waits finishing before
 * their timeouts.
 */
package com.ixvavik.android

import com.ixvavik.android.ui.fragments.stations.StationsFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's start (README): the stub server, then MainActivity as the launcher opens it; prints the screens.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val harness = AppHarness()
        try {
            println("Stub server: " + harness.server.baseUrl)
            harness.launch()
            println("Started: " + harness.current()?.javaClass?.simpleName + ", then " +
                shadowOf(harness.activity).nextStartedActivity?.component?.shortClassName + " (first launch)")
            harness.waitForFragment<StationsFragment>()
            harness.waitFor("rows") { harness.screenTexts().size > 10 }
            println("Stations home shows: " + harness.screenTexts())
        } finally {
            harness.close()
        }
    }
}
