/*
 * Carries a list of EpisodeModel items with PaginationModel paging data, and can be serialized
 * through both kotlinx.serialization and java.io.Serializable.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response
import kotlinx.serialization.Serializable

@Serializable
data class DataEpisodeModel(
    var data: ArrayList<EpisodeModel> = ArrayList(),
    var pagination: PaginationModel = PaginationModel()
): Response(), java.io.Serializable {
}
