// Stand-in for AppsFlyer's conversion listener (attribution service, not available here).
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any>)

    fun onConversionDataFail(errorMessage: String)

    fun onAppOpenAttribution(attributionData: Map<String, String>)

    fun onAttributionFailure(errorMessage: String)
}
