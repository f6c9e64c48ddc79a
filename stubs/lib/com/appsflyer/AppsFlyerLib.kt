// Stand-in for AppsFlyer's SDK (attribution service, not available here): records the logged
// events and the conversion listener; a run can hand it a deep link with deliverDeepLink().
package com.appsflyer

import android.content.Context
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

class AppsFlyerLib private constructor() {

    private val loggedEvents = mutableListOf<Pair<String, Map<String, Any>?>>()
    private var deepLinkListener: DeepLinkListener? = null

    var conversionListener: AppsFlyerConversionListener? = null
        private set

    // (event name, event values) of every logEvent() call, oldest first.
    val events: List<Pair<String, Map<String, Any>?>>
        get() = loggedEvents.toList()

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context) {
        conversionListener = listener
    }

    // There is no attribution server to report the launch to.
    fun start(context: Context) {}

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        loggedEvents.add(eventName to eventValues)
    }

    fun logEvent(
        context: Context,
        eventName: String,
        eventValues: Map<String, Any>?,
        listener: AppsFlyerRequestListener?
    ) {
        logEvent(context, eventName, eventValues)
        listener?.onSuccess()
    }

    fun subscribeForDeepLink(listener: DeepLinkListener) {
        deepLinkListener = listener
    }

    // What a click on an AppsFlyer link would bring: calls the subscriber with a FOUND result.
    fun deliverDeepLink(deepLinkValue: String, params: Map<String, String>) {
        deepLinkListener?.onDeepLinking(
            DeepLinkResult(DeepLinkResult.Status.FOUND, DeepLink(deepLinkValue, params))
        )
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
