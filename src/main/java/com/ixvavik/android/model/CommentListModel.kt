/*
 * One page of station comments together with its Pagination.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class CommentListModel(
    var data: ArrayList<CommentModel> = arrayListOf(),
    var pagination: Pagination = Pagination()
) : Response()
