// Stand-in for AppsFlyer's event parameter names (attribution service, not available here);
// the misspelt name is the SDK's own.
package com.appsflyer

object AFInAppEventParameterName {
    const val REGSITRATION_METHOD = "af_registration_method"
}
