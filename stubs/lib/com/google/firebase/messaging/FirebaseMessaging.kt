// Stand-in for Firebase Cloud Messaging (push service, not rebuilt here): keeps the topics the
// app subscribed to, readable in `topics`.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {

    private val subscribedTopics = mutableSetOf<String>()

    val topics: Set<String>
        get() = subscribedTopics.toSet()

    fun subscribeToTopic(topic: String) {
        subscribedTopics.add(topic)
    }

    fun unsubscribeFromTopic(topic: String) {
        subscribedTopics.remove(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
