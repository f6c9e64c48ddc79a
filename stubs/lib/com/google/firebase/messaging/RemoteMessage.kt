// Stand-in for Firebase Cloud Messaging's message (push service, not rebuilt here): a run
// builds one and hands it to the service's onMessageReceived(); with neither title nor body it
// is a data-only message (notification == null).
package com.google.firebase.messaging

class RemoteMessage(val from: String?, title: String?, body: String?, val data: Map<String, String>) {

    val notification: Notification? =
        if (title == null && body == null) null else Notification(title, body)

    class Notification internal constructor(val title: String?, val body: String?)
}
