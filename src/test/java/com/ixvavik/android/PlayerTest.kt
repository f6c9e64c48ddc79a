/*
 * Robolectric tests for the station player screen, each driven through its own AppHarness. Most
 * tests open home, tap a station row, and wait for the RadioStationPlayer fragment. They then
 * check the labels, play and pause, the play count, the last-played record, the media
 * notification, the contest dialog and sharing. Results that arrive asynchronously, such as the
 * stream title, the play count and the notification, are awaited with waitFor conditions instead
 * of being asserted at once. Each harness is closed after its test.
 */
package com.ixvavik.android

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.LoadAdError
import com.ixvavik.android.services.player.PlayerService
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.ui.fragments.account.TermsAndConditionsFragmentAccount
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.ContestDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * JUnit builds a new PlayerTest for every test method, so each test gets a fresh harness and
     * none is shared.
     */
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    // Taps the home's station in that row of the all-stations list and waits for the player
    private fun play(position: Int): RadioStationPlayer {
        harness.home()
        harness.row(R.id.rvHomeStationsList, position).performClick()
        // The type argument of waitForFragment is inferred from the declared return type, so this
        // waits for a RadioStationPlayer.
        return harness.waitForFragment()
    }

    /**
     * The nullable cast yields null when no fragment carries the "ContestDialog" tag, which lets
     * the waits poll and lets assertNull check that no dialog exists.
     */
    private fun contestDialog() = harness.activity.supportFragmentManager.findFragmentByTag("ContestDialog") as ContestDialog?

    @Test
    fun playingAStationShowsItAndItsLiveTitle() {
        // The count is read before playing so the later wait can require it to rise by exactly
        // one; id 1 is the station in row 0, as the last-played assertions below confirm.
        val before = harness.timesPlayed(1)
        play(0)
        assertEquals("Ixvavik Rock FM", harness.text(R.id.tvMiniPlayerDesc))
        assertEquals("Classic and modern guitar anthems all day", harness.text(R.id.tvPlayerInfoType))
        assertEquals("Rock", harness.text(R.id.tvPlayerInfoCategory))

        // The info line counts as holding a stream title once it contains " - "; until then it may
        // still show other text.
        harness.waitFor("stream title") { harness.text(R.id.tvPlayerInfoName).contains(" - ") }
        val title = harness.text(R.id.tvPlayerInfoName)
        assertEquals(title, harness.text(R.id.tvMiniPlayerName))
        // A second change of title proves the title keeps updating during playback; the larger
        // limit allows for this slower event.
        harness.waitFor("next title", 8000) { harness.text(R.id.tvPlayerInfoName) != title }
        harness.waitFor("play count") { harness.timesPlayed(1) == before + 1 }
        assertEquals(1, harness.accountManager.loadLastStationPlayed()!!.id)
        assertEquals(1, harness.accountManager.getRecentPlayed().first().id)
        // mService is null until the player service is bound, so the safe call keeps the wait
        // polling instead of throwing.
        harness.waitFor("media notification") { harness.activity.mService?.let { shadowOf(it).lastForegroundNotification } != null }

        // The first tap pauses and the second resumes; both the full player and the mini player
        // icons are checked so the two controls stay in step.
        harness.click(R.id.ivPlayerControlsPlay)
        harness.waitFor("paused icon") { harness.icon(harness.view(R.id.ivPlayerControlsPlay)) == R.drawable.ic_round_play_circle }
        assertEquals(R.drawable.ic_round_play_circle, harness.icon(harness.view(R.id.ivMiniplayerPlay)))
        // isPlaying returns a nullable Boolean; the !! makes the test fail with an exception if no
        // answer is available.
        assertFalse(harness.activity.isPlaying()!!)
        harness.click(R.id.ivPlayerControlsPlay)
        harness.waitFor("playing icon") { harness.icon(harness.view(R.id.ivMiniplayerPlay)) == R.drawable.ic_pause }
        assertTrue(harness.activity.isPlaying()!!)

        // Closing the app asks the system to stop the player service
        harness.stop()
        // nextStoppedService is Robolectric's record of stopService calls, so its component class
        // name shows which service was asked to stop.
        assertEquals(PlayerService::class.java.name, shadowOf(harness.app).nextStoppedService?.component?.className)
    }

    /**
     * After leaving the player, both ad callbacks are fired by hand to stand for an ad request
     * answering late; the stations screen must stay current.
     */
    @Test
    fun anAdAnswerAfterThePlayerIsLeftChangesNothing() {
        val player = play(0)
        harness.click(R.id.ivPlayerMinimize)
        harness.waitForFragment<StationsFragment>()
        // The listener is called directly, without a real ad load, and the error code and message
        // are passed through as fixed values.
        player.mAdView.adListener.onAdLoaded()
        player.mAdView.adListener.onAdFailedToLoad(LoadAdError(3, "No fill"))
        assertTrue(harness.current() is StationsFragment)
    }

    /**
     * The station in row 2 carries a contest, and its dialog must show its title and content;
     * tapping Enter must start SignActivity.
     */
    @Test
    fun aStationWithAContestShowsItsDialog() {
        play(2)
        harness.waitFor("contest dialog") { contestDialog()?.dialog?.isShowing == true }
        val dialog: Dialog = contestDialog()!!.dialog!!
        assertEquals("Win two tickets to the Summer Jazz Festival", dialog.findViewById<TextView>(R.id.tvContestPopupTitle).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.tvContestPopupContent).text.startsWith("Listen for the festival song"))
        shadowOf(harness.activity).nextStartedActivity // the first launch's sign flow
        dialog.findViewById<View>(R.id.tvContestPopupEnter).performClick()
        harness.idle()
        // The sign flow started at first launch was taken off the queue above, so this reads the
        // activity started by the Enter tap.
        assertEquals(SignActivity::class.java.name, shadowOf(harness.activity).nextStartedActivity.component!!.className)
    }

    /**
     * After the activity is recreated, the fragment manager restores the ContestDialog. The
     * restored instance is fetched from the new activity, and tapping Enter must detach it, so
     * isAdded turns false.
     */
    @Test
    fun aContestDialogMadeAgainWithTheScreenClosesOnEnter() {
        play(2)
        harness.waitFor("contest dialog") { contestDialog()?.dialog?.isShowing == true }
        harness.recreate()
        val restored = harness.activity.supportFragmentManager.fragments.filterIsInstance<ContestDialog>().first()
        restored.dialog!!.findViewById<View>(R.id.tvContestPopupEnter).performClick()
        harness.idle()
        assertFalse(restored.isAdded)
    }

    @Test
    fun aStationWithoutAContestShowsNone() {
        play(0)
        // Waiting for the title first gives a contest dialog time to appear, so the null check
        // below is meaningful.
        harness.waitFor("title") { harness.text(R.id.tvPlayerInfoName).contains(" - ") }
        assertNull(contestDialog())
    }

    @Test
    fun shareSendsTheSongTitleAndTheStationsLink() {
        play(0)
        harness.waitFor("stream title") { harness.text(R.id.tvPlayerInfoName).contains(" - ") }
        val title = harness.text(R.id.tvPlayerInfoName)
        shadowOf(harness.activity).nextStartedActivity // the first launch's sign flow
        harness.click(R.id.ivPlayerShare)
        // The first started activity was drained above, so this is the intent sent by the share
        // tap.
        val share = shadowOf(harness.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the current stream title and the station link, joined by a newline.
        assertEquals("$title\nhttps://ixvavik.example/s/1", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
