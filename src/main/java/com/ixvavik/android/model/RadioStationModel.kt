/*
 * Holds one radio station's details, categories and play counts, serializable both by
 * kotlinx.serialization and by Java's Serializable for passing between components.
 */
package com.ixvavik.android.model

/**
 * Every property has a default, so decoding fills absent fields.
 */
@kotlinx.serialization.Serializable
data class RadioStationModel(
    var id :Int? = 0,
    var name :String? = "radio name",
    var image :String? = "radio image",
    var description :String? = "description",
    var featured :Boolean? = false,
    var stream :String? = "http://de1.internet-radio.com:8110/live.m3u",
    var share_url :String? = "",
    var times_played :Int? = 0,
    var last_played :Long = 0L,
    var categories : ArrayList<CategoryModel>? = arrayListOf()
): java.io.Serializable
