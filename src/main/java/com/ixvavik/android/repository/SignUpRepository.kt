/*
 * Sends sign-up, login and user-check requests through the API service and reports each reply as a
 * model inside LiveData. Each public method creates a new MutableLiveData, enqueues an
 * asynchronous Retrofit call and returns the LiveData before any result exists. The callback later
 * publishes one value. SignModel replies go through setResponse, while checkUser repeats the same
 * branching for Success. The two fields are shared by every call of their kind.
 */
package com.ixvavik.android.repository

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.ixvavik.android.IxvavikApp.Companion.instance
import com.ixvavik.android.api.ApiClient
import com.ixvavik.android.model.Success
import com.ixvavik.android.model.auth.Error
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.util.Response.Companion.STATUS_FAILURE
import com.ixvavik.android.util.Response.Companion.STATUS_SUCCESS
import com.ixvavik.android.util.Response.Companion.STATUS_UNKNOWN

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpRepository {

    /**
     * Holds the latest SignModel. A successful body replaces it, but other outcomes only change
     * its status and error, so fields from an earlier reply stay in place.
     */
    var signModel: SignModel = SignModel()
    var successModel: Success = Success()

    /**
     * Returns at once. The value arrives later from setResponse or onFailure.
     */
    fun registerUser(requestParams: Map<String, String>): MutableLiveData<SignModel> {
        val data = MutableLiveData<SignModel>()

        ApiClient.getApiService(instance).registerUser(requestParams).enqueue(object : Callback<SignModel> {
            override fun onResponse(call: Call<SignModel>, response: Response<SignModel>) {
                setResponse(response, data)
            }
            override fun onFailure(call: Call<SignModel>, t: Throwable) {
                // On a network or conversion failure there is no body, so only the status of the
                // stored model changes before it is published.
                signModel.responseStatus = STATUS_FAILURE
                data.setValue(signModel)
            }
        })

        return data
    }

    fun loginUser(requestParams: Map<String, String>): MutableLiveData<SignModel> {
        val data = MutableLiveData<SignModel>()

        ApiClient.getApiService(instance).loginUser(requestParams).enqueue(object : Callback<SignModel> {
            override fun onResponse(call: Call<SignModel>, response: Response<SignModel>) {
                setResponse(response, data)
            }
            override fun onFailure(call: Call<SignModel>, t: Throwable) {
                signModel.responseStatus = STATUS_FAILURE
                data.setValue(signModel)
            }
        })

        return data
    }

    fun checkUser(requestParams: Map<String, String>): MutableLiveData<Success> {
        val data = MutableLiveData<Success>()

        ApiClient.getApiService(instance).checkUser(requestParams).enqueue(object : Callback<Success> {
            override fun onResponse(call: Call<Success>, response: Response<Success>) {
                when {
                    response.isSuccessful -> when {
                        response.body() != null -> {
                            successModel = response.body()!!
                            successModel.responseStatus = STATUS_SUCCESS
                        }
                        else -> {
                            successModel.responseStatus = STATUS_UNKNOWN
                        }
                    }
                    else -> {
                        successModel.responseStatus = STATUS_FAILURE
                        when {
                            // Only a 422 reply has its error body parsed as JSON into Error. A 422
                            // reply without a body keeps the previous error.
                            response.raw().code() != 422 -> successModel.error = Error(error_message = response.raw().message())
                            response.errorBody() != null -> successModel.error = Gson().fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                }
                data.setValue(successModel)
            }
            override fun onFailure(call: Call<Success>, t: Throwable) {
                successModel.responseStatus = STATUS_FAILURE
                data.setValue(successModel)
            }
        })

        return data
    }

    /**
     * Maps a reply to a status. A 2xx reply with a body gives STATUS_SUCCESS and becomes the
     * model, and an empty 2xx reply gives STATUS_UNKNOWN. Any other code gives STATUS_FAILURE; for
     * example, a 401 reply stores its HTTP reason phrase as error_message.
     */
    private fun setResponse(response: Response<SignModel>, data: MutableLiveData<SignModel>) {
        when {
            response.isSuccessful -> when {
                response.body() != null -> {
                    signModel = response.body()!!
                    signModel.responseStatus = STATUS_SUCCESS
                }
                else -> {
                    signModel.responseStatus = STATUS_UNKNOWN
                }
            }
            else -> {
                signModel.responseStatus = STATUS_FAILURE
                when {
                    response.raw().code() != 422 -> signModel.error = Error(error_message = response.raw().message())
                    response.errorBody() != null -> signModel.error = Gson().fromJson(response.errorBody()!!.charStream(), Error::class.java)
                }
            }
        }
        // setValue must run on the main thread, which is where Retrofit delivers its callbacks on
        // Android.
        data.setValue(signModel)
    }

}
