// Stand-in for the Mobile Ads SDK's ad request (AdMob is not rebuilt here).
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
