/*
 * A country with its two-letter code and calling codes, plus a list of countries.
 */
package com.ixvavik.android.model

data class CountryModel(
    var name: String = "",
    var alpha2Code: String = "",
    var callingCodes: ArrayList<String> = arrayListOf()
)

data class CountryListModel(
    var countries: ArrayList<CountryModel> = arrayListOf()
)
