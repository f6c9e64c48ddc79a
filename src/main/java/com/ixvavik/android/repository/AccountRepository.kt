/*
 * Sends a user update to the API and reports the outcome through LiveData. updateUser enqueues an
 * asynchronous call and returns a new, empty MutableLiveData at once, and the callback fills it
 * later. Both the response path and the failure path write status and error into the shared
 * userModel field and post that same object.
 */
package com.ixvavik.android.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.api.ApiClient
import com.ixvavik.android.model.UserModel
import com.ixvavik.android.model.auth.Error
import com.ixvavik.android.util.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response as ApiResponse

class AccountRepository {
    /**
     * Replaced only when a successful response has a body; otherwise it is mutated in place, so
     * fields from an earlier response remain.
     */
    var userModel = UserModel()

    fun updateUser(requestParams: Map<String, String?>): MutableLiveData<UserModel> {
        val data = MutableLiveData<UserModel>()
        ApiClient.getApiService(IxvavikApp.instance).updateUser(requestParams)
            .enqueue(object : Callback<UserModel> {
                override fun onResponse(call: Call<UserModel>, response: ApiResponse<UserModel>) {
                    setResponse(response, data)
                }

                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                    userModel.responseStatus = Response.STATUS_FAILURE
                    data.value = userModel
                }
            })
        return data
    }

    /**
     * A successful response with a body gives SUCCESS; a successful response without a body gives
     * UNKNOWN on the old object; any other HTTP code gives FAILURE plus an error.
     */
    private fun setResponse(
        response: ApiResponse<UserModel>,
        data: MutableLiveData<UserModel>
    ) {
        if (response.isSuccessful) {
            if (response.body() != null) {
                userModel = response.body()!!
                userModel.responseStatus = Response.STATUS_SUCCESS
            } else {
                userModel.responseStatus = Response.STATUS_UNKNOWN
            }
        } else {
            userModel.responseStatus = Response.STATUS_FAILURE
            // A 500, for example, stores only the HTTP status message, while a 422 without a body
            // leaves error unchanged.
            if (response.raw().code() != 422) {
                userModel.error = Error(error_message = response.raw().message())
            } else if (response.errorBody() != null) {
                val gson = Gson()
                // 422 responses carry a JSON error body
                userModel.error =
                    gson.fromJson(response.errorBody()!!.charStream(), Error::class.java)
            }
        }
        data.value = userModel
    }
}
