// Stand-in for Firebase Cloud Messaging's service (push service, not rebuilt here): a plain
// Service; messages reach it only when a run calls onMessageReceived().
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
