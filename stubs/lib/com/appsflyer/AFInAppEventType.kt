// Stand-in for AppsFlyer's event names (attribution service, not available here).
package com.appsflyer

object AFInAppEventType {
    const val COMPLETE_REGISTRATION = "af_complete_registration"
}
