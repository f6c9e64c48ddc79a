/*
 * Search hits split into stations and podcasts; both lists are required and have no defaults.
 */
package com.ixvavik.android.model.algolia_search

import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.RadioStationModel

data class AlgoliaModel(
    var stations: ArrayList<RadioStationModel>,
    var podcasts: ArrayList<PodcastModel>
)
