/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived takes the notification title and body plus the data map and passes them to
 * showNotification. showNotification makes sure the broadcast channel exists, then posts a
 * notification whose tap opens MainActivity with the message's station_id.
 */
package com.ixvavik.android.services.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvavik.android.R
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.util.Constants

class IxvavikFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Overwritten on every message, because the data map from onMessageReceived is never null; a
     * message without station_id resets it to null.
     */
    private var station_id: String? = null
    lateinit var pendingIntent: PendingIntent

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.e("REMOTE", "From: ${remoteMessage.from}")

        val notification = remoteMessage.notification

        val data = remoteMessage.data

        showNotification(
            notification?.title, notification?.body,
            data
        )
    }

    private fun showNotification(title: String?, body: String?, data: Map<String, String>?) {

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        data?.let {
            station_id = it["station_id"]
        }

        // Channels exist only from API 26, and creating an existing channel id again leaves that
        // channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                Constants.BROADCAST, "Notification",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "broadcast channel"
            channel.enableLights(true)
            manager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, Constants.BROADCAST)
            .setAutoCancel(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setDefaults(Notification.DEFAULT_ALL)
        builder.setContentTitle(title)
        builder.setContentText(body)



        val intent = Intent(this, MainActivity::class.java)
        // The id is parsed to an Int, so "42" arrives as the Int extra 42; a missing id stores a
        // null extra.
        intent.putExtra("station_id", station_id?.toInt())
        // If MainActivity is already in the task, the activities above it are cleared and it
        // receives the intent in onNewIntent instead of being recreated.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP

        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are replaced by the latest station_id.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, Constants.BROADCAST)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .build()

        // With the fixed id, each new message replaces the previous notification instead of
        // stacking.
        manager.notify(2019, notification)
    }
}
