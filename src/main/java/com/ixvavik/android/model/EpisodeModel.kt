/*
 * Holds one episode's data, which can be serialized with both kotlinx.serialization and
 * java.io.Serializable; id, image, downloading and current_position can be changed after
 * construction.
 */
package com.ixvavik.android.model

import java.util.ArrayList

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input with missing keys; categories
 * may be null as well as empty.
 */
@Serializable
data class EpisodeModel(
        var id : Int = 0,
        val name: String = "",
        val description: String = "",
        var image: String = "",
        val date: String = "",
        val file_url: String = "",
        val podcast_id:Int = 0,
        val categories: ArrayList<CategoryModel>? = arrayListOf(),
        var downloading: Boolean = false,
        var current_position: Long = 0L
):java.io.Serializable
