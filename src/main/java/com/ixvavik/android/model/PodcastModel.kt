/*
 * Holds one podcast's data and its episodes and categories as a Response, and can be decoded by
 * kotlinx.serialization or passed as java.io.Serializable.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from decoded input keep these values.
 */
@Serializable
data class PodcastModel(
    var id:Int = 0,
    var name:String = "",
    var description:String = "",
    var image:String = "",
    var featured:Boolean = false,
    var episodes: DataEpisodeModel = DataEpisodeModel(),
    var categories:ArrayList<CategoryModel> = ArrayList<CategoryModel>(),
    var isAd: Boolean = false
):Response(), java.io.Serializable
