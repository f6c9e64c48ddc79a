// Stand-in for the Mobile Ads SDK's initialization status (AdMob is not rebuilt here): there
// are no ad networks to report on.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()
