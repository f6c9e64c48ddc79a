/*
 * Keeps sign-in form values in a ViewModel, so they survive configuration changes such as
 * rotation. The fields are plain vars with no validation. Only the country is exposed read-only,
 * and it is set through setCountry.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.CountryModel

// What the sign and account screens collect before it is sent
class SignViewModel : ViewModel() {

    var name: String = ""
    var email: String = ""
    var password: String? = null
    var phone: String? = null
    var facebook_id: String? = null
    var google_id: String? = null
    var facebook_token: String? = null
    var google_token: String? = null

    private var selectedCountry: CountryModel? = null
    val country: CountryModel?
        get() = selectedCountry

    fun setCountry(country: CountryModel) {
        selectedCountry = country
    }
}
