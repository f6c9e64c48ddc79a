/*
 * Sets up process-wide state once, when the application process starts. It publishes itself
 * through the companion, initialises Realm and builds a search client from string resources. It
 * also parses the bundled country list once from a raw JSON resource. Last, it starts the
 * AppsFlyer SDK, whose deep link results become a broadcast carrying the link value and one extra
 * value.
 */
package com.ixvavik.android

import android.app.Application
import android.content.Intent
import com.algolia.search.saas.Client
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.google.gson.Gson
import com.ixvavik.android.model.CountryListModel
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.getConversionListener
import io.realm.Realm

class IxvavikApp : Application() {

    lateinit var client: Client

    override fun onCreate() {
        super.onCreate()
        // Set first, so any code that reads IxvavikApp.instance during the steps below finds it
        // assigned.
        instance = this

        Realm.init(this)

        client = Client(
            getString(R.string.algolia_app_id),
            getString(R.string.algolia_api_key),
            arrayOf(getString(R.string.algolia_host))
        )

        // use closes the reader even when parsing throws; a parse failure is not caught and ends
        // onCreate.
        countryModel = resources.openRawResource(R.raw.countries).reader().use {
            Gson().fromJson(it, CountryListModel::class.java)
        }

        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init(getString(R.string.appsflyer_dev_key), getConversionListener(), this)
        // Deep links reach MainActivity as a broadcast inside the app
        appsFlyer.subscribeForDeepLink { result ->
            if (result.status == DeepLinkResult.Status.FOUND) {
                // setPackage keeps the broadcast inside this app's own package, so only its
                // receivers get it.
                val intent = Intent(Constants.APP_BROADCAST_NAME).setPackage(packageName)
                intent.putExtra(Constants.DEEPLINK_VALUE, result.deepLink?.deepLinkValue)
                intent.putExtra(
                    Constants.DEEPLINK_EXTRA_VALUE,
                    result.deepLink?.getStringValue(Constants.DEEPLINK_EXTRA_VALUE_KEY)
                )
                sendBroadcast(intent)
            }
        }
        appsFlyer.start(this)
    }

    companion object {
        lateinit var instance: IxvavikApp
            private set
        lateinit var countryModel: CountryListModel
            private set
    }
}
