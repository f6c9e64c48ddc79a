// Stand-in for the Mobile Ads SDK's ad listener (AdMob is not rebuilt here): every event does
// nothing unless overridden.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}
}
