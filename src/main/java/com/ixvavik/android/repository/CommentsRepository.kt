/*
 * Loads a station's comments page by page and posts new comments. Each call is asynchronous, and
 * its result arrives in a fresh MutableLiveData that is returned immediately. Both methods map
 * outcomes the same way: a successful body becomes the shared field with SUCCESS, a successful
 * empty body gives UNKNOWN, an HTTP error gives FAILURE plus an Error, and a network failure gives
 * FAILURE alone. Results are written into the fields commentListModel and success, which persist
 * between calls, so a posted object may still hold values from an earlier response.
 */
package com.ixvavik.android.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.api.ApiClient
import com.ixvavik.android.model.CommentListModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.model.auth.Error
import com.ixvavik.android.util.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response as ApiResponse

class CommentsRepository {
    /**
     * Replaced by each page that has a body; when the body is empty its data list is cleared
     * instead, so the previous page is not shown again as UNKNOWN.
     */
    var commentListModel = CommentListModel()
    /**
     * Shared across postComment calls; failures mutate the last result rather than creating a new
     * object.
     */
    var success=Success()

    /**
     * station_id and page go straight to the API; no page bounds are checked here.
     */
    fun loadComments(station_id: Int, page: Int): MutableLiveData<CommentListModel> {
        val data = MutableLiveData<CommentListModel>()
        ApiClient.getApiService(IxvavikApp.instance).loadComments(station_id, page)
            .enqueue(object : Callback<CommentListModel> {
                override fun onResponse(call: Call<CommentListModel>, response: ApiResponse<CommentListModel>) {
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            commentListModel = response.body()!!
                            commentListModel.responseStatus = Response.STATUS_SUCCESS
                        } else {
                            commentListModel.data.clear()
                            commentListModel.responseStatus = Response.STATUS_UNKNOWN
                        }
                    } else {
                        commentListModel.responseStatus = Response.STATUS_FAILURE
                        // Any code other than 422, for example 404, keeps only the HTTP status
                        // message.
                        if (response.raw().code() != 422) {
                            commentListModel.error =
                                Error(error_message = response.raw().message())
                        } else if (response.errorBody() != null) {
                            val gson = Gson()
                            commentListModel.error =
                                gson.fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                    data.value = commentListModel
                }

                // Transport or conversion failure: only the status changes, so error and data keep
                // their earlier values and t is not recorded.
                override fun onFailure(call: Call<CommentListModel>, t: Throwable) {
                    commentListModel.responseStatus = Response.STATUS_FAILURE
                    data.value = commentListModel
                }
            })
        return data
    }

    /**
     * The argument order is swapped when calling the API: stationId goes first, then the form
     * parameters.
     */
    fun postComment(requestParams: Map<String, String?>,stationId:Int): MutableLiveData<Success> {
        val data = MutableLiveData<Success>()
        ApiClient.getApiService(IxvavikApp.instance)
            .postComment(stationId,requestParams)
            .enqueue(object : Callback<Success> {
                override fun onResponse(call: Call<Success>, response: ApiResponse<Success>) {
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            success = response.body()!!
                            success.responseStatus = Response.STATUS_SUCCESS
                        } else {
                            // Unlike loadComments, nothing is cleared here, so the earlier Success
                            // keeps its fields.
                            success.responseStatus = Response.STATUS_UNKNOWN
                        }
                    } else {
                        success.responseStatus = Response.STATUS_FAILURE
                        if (response.raw().code() != 422) {
                            success.error =
                                Error(error_message = response.raw().message())
                        } else if (response.errorBody() != null) {
                            val gson = Gson()
                            success.error =
                                gson.fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                    data.value = success
                }

                override fun onFailure(call: Call<Success>, t: Throwable) {
                    success.responseStatus = Response.STATUS_FAILURE
                    data.value = success
                }
            })
        return data
    }
}
