/*
 * Robolectric tests for ways into the app from outside. They cover a push message handled by the
 * messaging service, deep links delivered through AppsFlyerLib, and the events that reach
 * AppsFlyer. The push test calls the service handler directly, reads the posted notification, and
 * relaunches the app with the intent inside that notification's PendingIntent. The deep-link test
 * sends podcast and station links one after another into a running home screen.
 */
package com.ixvavik.android

import android.app.NotificationManager
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.RemoteMessage
import com.ixvavik.android.services.firebase.IxvavikFirebaseMessagingService
import com.ixvavik.android.ui.fragments.player.RadioStationPlayer
import com.ixvavik.android.ui.fragments.podcasts.PodcastDetailFragment
import com.ixvavik.android.ui.fragments.podcasts.TabsPodcastFragment
import com.ixvavik.android.ui.fragments.stations.StationsFragment
import com.ixvavik.android.util.getConversionListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushDeepLinkTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    @Test
    fun aPushMessageNotifiesAndOpensThePlayerOnItsStation() {
        // create() runs the service's onCreate and get() returns the instance, so
        // onMessageReceived can be called directly, outside Firebase delivery.
        val service = Robolectric.buildService(IxvavikFirebaseMessagingService::class.java).create().get()
        // The data map carries station_id "3", the station the relaunched app must play.
        service.onMessageReceived(RemoteMessage("ixvavik", "Jazz tonight", "A live set from the lounge", mapOf("station_id" to "3")))
        // The notification is looked up by its id in the shadow NotificationManager; the lookup
        // fails with an exception if nothing was posted under that id.
        val notification = shadowOf(harness.app.getSystemService(NotificationManager::class.java)).getNotification(2019)
        assertEquals("Jazz tonight" to "A live set from the lounge",
            shadowOf(notification).contentTitle.toString() to shadowOf(notification).contentText.toString())

        // savedIntent is the intent wrapped in the PendingIntent, so launching it starts the app
        // as a tap on the notification would.
        harness.launch(shadowOf(notification.contentIntent).savedIntent)
        harness.waitForFragment<RadioStationPlayer>()
        harness.waitFor("station") { harness.text(R.id.tvPlayerInfoName) == "Blue Note Lounge" }
    }

    @Test
    fun deepLinksOpenPodcastsAPodcastAndAStation() {
        harness.home()
        val appsFlyer = AppsFlyerLib.getInstance()
        // A "podcast_view" link needs no parameters and opens the podcast tabs.
        appsFlyer.deliverDeepLink("podcast_view", emptyMap())
        harness.waitForFragment<TabsPodcastFragment>()

        // deep_link_sub1 carries the id of the podcast or station the link targets, here podcast
        // 2.
        appsFlyer.deliverDeepLink("podcast_id", mapOf("deep_link_sub1" to "2"))
        harness.waitForFragment<PodcastDetailFragment>()
        harness.waitFor("podcast") { harness.text(R.id.tvPodcastName) == "Jazz Stories" }

        // The app returns to the stations screen first, so the station link is handled from the
        // stations screen rather than from the podcast detail.
        harness.openDrawerItem(R.id.nav_stations)
        harness.waitForFragment<StationsFragment>()
        appsFlyer.deliverDeepLink("radio_station", mapOf("deep_link_sub1" to "3"))
        harness.waitForFragment<RadioStationPlayer>()
        assertEquals("Blue Note Lounge", harness.text(R.id.tvMiniPlayerDesc))
        // A station opened by link is also saved as the last station played.
        assertEquals(3, harness.accountManager.loadLastStationPlayed()!!.id)
    }

    @Test
    fun eventsReachAppsFlyerWithTheirValues() {
        // assertSame checks identity: AppsFlyer must hold the very listener object that
        // getConversionListener returns.
        assertSame(getConversionListener(), AppsFlyerLib.getInstance().conversionListener)
        harness.signIn()
        harness.home()
        harness.row(R.id.rvHomeStationsList, 0).performClick()
        harness.waitForFragment<RadioStationPlayer>()
        harness.click(R.id.ivPlayerFav)
        // Each logged event is a name and value-map pair, so the last one is split with
        // destructuring.
        val (name, values) = AppsFlyerLib.getInstance().events.last()
        assertEquals("add_station_to_favourites", name)
        // Every value is a string; a station favourite reports a media_duration of "0".
        assertEquals(mapOf("af_content_id" to "1", "af_content" to "Ixvavik Rock FM",
            "af_content_type" to "radio_station", "media_duration" to "0"), values)
    }
}
