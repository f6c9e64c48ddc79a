// Stand-in for AppsFlyer's deep-link listener (attribution service, not available here).
package com.appsflyer.deeplink

fun interface DeepLinkListener {
    fun onDeepLinking(result: DeepLinkResult)
}
