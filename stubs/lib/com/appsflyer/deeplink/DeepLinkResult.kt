// Stand-in for AppsFlyer's deep-link result (attribution service, not available here).
package com.appsflyer.deeplink

class DeepLinkResult(val status: Status, val deepLink: DeepLink?) {

    enum class Status { FOUND, NOT_FOUND, ERROR }
}
