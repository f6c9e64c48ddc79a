package com.ixvavik.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.CommentListModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.repository.CommentsRepository

class CommentsViewmodel : ViewModel() {

    private val podcastRepository = CommentsRepository()

    fun loadComments(stationId: Int, page: Int): MutableLiveData<CommentListModel> {
        return podcastRepository.loadComments(stationId, page)
    }

    fun postComment(requestParams: Map<String, String>,radioStationId: Int): MutableLiveData<Success> {
        return podcastRepository.postComment(requestParams,radioStationId)
    }

}
