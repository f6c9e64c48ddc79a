// Stand-in for the Mobile Ads SDK's load error (AdMob is not rebuilt here): why no ad came.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
