/*
 * Delegates comment loading and posting to one repository held by this view model, handing its
 * LiveData straight to observers.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.CommentListModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.repository.CommentsRepository

class CommentsViewmodel : ViewModel() {

    private val commentsRepository = CommentsRepository()

    /**
     * The page number is passed through unchanged.
     */
    fun loadComments(stationId: Int, page: Int): MutableLiveData<CommentListModel> {
        return commentsRepository.loadComments(stationId, page)
    }

    /**
     * Takes request fields as name-value pairs.
     */
    fun postComment(requestParams: Map<String, String>,radioStationId: Int): MutableLiveData<Success> {
        return commentsRepository.postComment(requestParams,radioStationId)
    }

}
