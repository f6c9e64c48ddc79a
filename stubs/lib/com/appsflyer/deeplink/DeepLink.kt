// Stand-in for AppsFlyer's deep link (attribution service, not available here): its value and
// its other parameters (e.g. "deep_link_sub1").
package com.appsflyer.deeplink

class DeepLink(val deepLinkValue: String?, private val params: Map<String, String>) {

    fun getStringValue(key: String): String? = params[key]
}
