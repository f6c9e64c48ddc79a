/*
 * Pairs a mutable list of podcast models with a pagination value, each with a default.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class PodcastListModel(
    var data: ArrayList<PodcastModel> = arrayListOf(),
    var pagination: Pagination = Pagination()
): Response()
