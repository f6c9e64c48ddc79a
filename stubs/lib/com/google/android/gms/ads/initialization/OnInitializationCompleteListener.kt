// Stand-in for the Mobile Ads SDK's initialization listener (AdMob is not rebuilt here).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
