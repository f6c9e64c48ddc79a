/*
 * Provides one shared AppsFlyer conversion listener that only logs attribution results, plus two
 * helpers that forward in-app events to the AppsFlyerLib singleton. The listener is reached
 * through a getter so it can be handed to the SDK. The two helpers differ only in whether a
 * request listener logs how the send turned out. All output goes to Log.d under the
 * AudiostreamMetadataManager log tag.
 */
package com.ixvavik.android.util

import android.content.Context
import android.util.Log

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.vodyasov.amr.AudiostreamMetadataManager

import java.util.HashMap

private val conversionListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {

    /*if request was successful...*/
    override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
        // Dumps every attribute key and value before inspecting any, so the full payload is logged
        // even if the lookups below throw.
        for (attrName in conversionData.keys) Log.d(
            AudiostreamMetadataManager.LOG_TAG,"Conversion attribute: $attrName = ${conversionData[attrName]}"
        )
        // Because of the !!, a payload without af_status throws rather than being treated as
        // organic. Any value other than the exact string Non-organic falls to the organic branch,
        // and is_first_launch is read the same way.
        val status: String = conversionData["af_status"]!!.toString()
        if (status == "Non-organic") {
            val isFirstLaunch: String = conversionData["is_first_launch"]!!.toString()
            // The value is compared as text after toString, so both a Boolean true and the string
            // true count as a first launch.
            if (isFirstLaunch == "true") {
                Log.d(AudiostreamMetadataManager.LOG_TAG,"Conversion: First Launch")
            } else {
                Log.d(AudiostreamMetadataManager.LOG_TAG,"Conversion: Not First Launch")
            }
        } else {
            Log.d(AudiostreamMetadataManager.LOG_TAG,"Conversion: This is an organic install.")
        }
    }

    /*if request was NOT successful...*/
    override fun onConversionDataFail(errorMessage: String) {
        Log.d(AudiostreamMetadataManager.LOG_TAG, "error getting conversion data: $errorMessage")
    }

    override fun onAppOpenAttribution(attributionData: Map<String, String>) {
        Log.d(AudiostreamMetadataManager.LOG_TAG,"onAppOpenAttribution: This is fake call.")
    }

    /*if request was NOT successful...*/
    override fun onAttributionFailure(errorMessage: String) {
        Log.d(AudiostreamMetadataManager.LOG_TAG, "error onAttributionFailure : $errorMessage")
    }
}

fun getConversionListener() = conversionListener

/**
 * Sends the event with no callback, so success or failure goes unlogged; logAppsFlyerInAppEvent
 * below adds that logging.
 */
fun submitAppsFlyerInAppEvent(context: Context, eventType: String, eventValues: MutableMap<String, Any>){
    AppsFlyerLib.getInstance().logEvent(context, eventType, eventValues)
}

fun logAppsFlyerInAppEvent(context: Context, eventType: String, eventValues: MutableMap<String, Any>){
    val listener: AppsFlyerRequestListener = object : AppsFlyerRequestListener{
        override fun onSuccess() {
            Log.d(AudiostreamMetadataManager.LOG_TAG, "Event sent successfully")
        }

        override fun onError(errorCode: Int, errorDesc: String) {
            Log.d(AudiostreamMetadataManager.LOG_TAG, "Event failed to be sent:\n" +
                    "Error code: " + errorCode + "\n"
                    + "Error description: " + errorDesc)
        }
    }
    AppsFlyerLib.getInstance().logEvent(context, eventType, eventValues, listener)
}
