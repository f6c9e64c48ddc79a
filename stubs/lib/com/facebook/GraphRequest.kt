// Stand-in for the Facebook SDK's Graph API request (Facebook login is not rebuilt here): the
// "me" request answers, on the main thread, with the profile the access token came with.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(
    private val accessToken: AccessToken?,
    private val callback: GraphJSONObjectCallback
) {

    var parameters: Bundle = Bundle()

    fun executeAsync() {
        val profile = accessToken?.profile
        Handler(Looper.getMainLooper()).post { callback.onCompleted(profile, GraphResponse()) }
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback): GraphRequest =
            GraphRequest(accessToken, callback)
    }
}
