// Stand-in for the Mobile Ads SDK's banner view (AdMob is not rebuilt here): an empty View
// whose every ad request fails with no fill, told to the listener on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class AdView : View {

    var adListener: AdListener = object : AdListener() {}

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun loadAd(request: AdRequest) {
        // Posted, so a listener set right after loadAd() still hears of it.
        Handler(Looper.getMainLooper()).post {
            adListener.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No fill"))
        }
    }

    private companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
