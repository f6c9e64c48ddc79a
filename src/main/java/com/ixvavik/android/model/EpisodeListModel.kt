/*
 * Holds EpisodeModel items with Pagination paging data as a Response; both fields default to
 * empty.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class EpisodeListModel(
    var data: ArrayList<EpisodeModel> = ArrayList(),
    var pagination: Pagination = Pagination()
): Response() {
}
