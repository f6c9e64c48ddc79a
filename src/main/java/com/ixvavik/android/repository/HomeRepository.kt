/*
 * Wraps asynchronous Retrofit calls for the station list, favourites, favourite updates,
 * station-play reports and contest checks. Each method returns a new LiveData right away and fills
 * it once the callback runs. All but stationPlayed share one pattern. A body is copied into or
 * replaces a model held in this class and is marked STATUS_SUCCESS. A 2xx response without a body
 * is marked STATUS_UNKNOWN. An HTTP error is marked STATUS_FAILURE and gets an Error built from
 * the HTTP message, or from the JSON error body for 422. Because these models are fields, repeated
 * calls of a method write to the same or a replaced instance, not an independent copy.
 */
package com.ixvavik.android.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.api.ApiClient
import com.ixvavik.android.model.ContestModel
import com.ixvavik.android.model.FavouritesModel
import com.ixvavik.android.model.RadioStationListModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.util.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * One instance keeps one result model per endpoint, so what an observer holds can change when the
 * same method is called again on this repository.
 */
class HomeRepository {

    /**
     * The reference is fixed, and its radioList is cleared and refilled in place. Every LiveData
     * from getStations therefore points at this same object and sees later updates to it.
     */
    val radioStationList = RadioStationListModel()
    /**
     * Replaced by the response body, or by a fresh ContestModel when the body is empty. Failure
     * paths instead change the status and error of whatever instance is current.
     */
    var contest: ContestModel? = ContestModel()
    /**
     * A successful body replaces this reference. Objects emitted earlier keep their own contents,
     * while failures and empty bodies modify the current instance.
     */
    var favList: FavouritesModel = FavouritesModel()
    /**
     * Handled like favList: replaced by a successful body, otherwise only its status and error
     * fields are changed.
     */
    var success: Success = Success()


    /**
     * The LiveData starts empty and receives exactly one value per callback, always the shared
     * radioStationList object.
     */
    fun getStations(): MutableLiveData<RadioStationListModel> {
        val data = MutableLiveData<RadioStationListModel>()
        ApiClient.getApiService(IxvavikApp.instance).getStations()
            .enqueue(object : Callback<ArrayList<RadioStationModel>> {
                // Network or conversion failure: radioList keeps the entries from the last
                // successful call, and only the status changes.
                override fun onFailure(call: Call<ArrayList<RadioStationModel>>, t: Throwable) {
                    radioStationList.responseStatus = Response.STATUS_FAILURE
                    data.setValue(radioStationList)
                }

                override fun onResponse(
                    call: Call<ArrayList<RadioStationModel>>,
                    response: retrofit2.Response<ArrayList<RadioStationModel>>
                ) {

                    // isSuccessful is true for HTTP 200–299, so redirects and error codes go to
                    // the failure branch.
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            // Clearing before addAll makes the list equal the latest body; without
                            // it, entries would pile up across calls, for example 5 + 5 = 10 after
                            // two refreshes.
                            radioStationList.radioList.clear()
                            radioStationList.radioList.addAll(response.body()!!)
                            radioStationList.responseStatus = Response.STATUS_SUCCESS

                        } else {
                            // A 2xx response with no body, such as 204, empties the list so stale
                            // stations are not shown with STATUS_UNKNOWN.
                            radioStationList.radioList.clear()
                            radioStationList.responseStatus = Response.STATUS_UNKNOWN
                        }

                    } else {
                        // On an HTTP error the previous radioList entries are left untouched; only
                        // status and error describe the failure.
                        radioStationList.responseStatus = Response.STATUS_FAILURE

                        // 422 responses carry a JSON error body; others only the HTTP message
                        if (response.raw().code() != 422) {
                            val error = com.ixvavik.android.model.auth.Error()
                            error.error_message = response.raw().message()
                            radioStationList.error = error
                        } else {

                            // A 422 without an error body sets no new Error, so the model keeps
                            // any error it already had.
                            if (response.errorBody() != null) {
                                // charStream consumes the OkHttp error body, which can be read
                                // only once, so it is parsed here a single time into Error.
                                val gson = Gson()
                                val error: com.ixvavik.android.model.auth.Error =
                                    gson.fromJson(
                                        response.errorBody()!!.charStream(),
                                        com.ixvavik.android.model.auth.Error::class.java
                                    )
                                radioStationList.error = error
                            }

                        }
                    }
                    // Reached on every onResponse branch, so observers are notified for success,
                    // empty body and HTTP error alike.
                    data.setValue(radioStationList)
                }
            })
        // Returned before the request completes; callers must observe it rather than read value
        // immediately.
        return data
    }

    /**
     * Same status and error handling as getStations, except that a successful body becomes the new
     * favList object instead of being copied into a list.
     */
    fun getFavs(): LiveData<FavouritesModel> {
        val data = MutableLiveData<FavouritesModel>()
        ApiClient.getApiService(IxvavikApp.instance).getFavs()
            .enqueue(object : Callback<FavouritesModel> {
                override fun onFailure(call: Call<FavouritesModel>, t: Throwable) {
                    favList.responseStatus = Response.STATUS_FAILURE
                    data.setValue(favList)
                }

                override fun onResponse(
                    call: Call<FavouritesModel>,
                    response: retrofit2.Response<FavouritesModel>
                ) {

                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            // After this swap, later failures write their status and error onto
                            // this body object, not onto the earlier one.
                            favList = response.body()!!
                            favList.responseStatus = Response.STATUS_SUCCESS

                        } else {
                            // Only the current instance's favourites are cleared; if it came from
                            // an earlier response, that object is emptied in place.
                            favList.favourites.clear()
                            favList.responseStatus = Response.STATUS_UNKNOWN
                        }

                    } else {
                        favList.responseStatus = Response.STATUS_FAILURE

                        if (response.raw().code() != 422) {
                            val error = com.ixvavik.android.model.auth.Error()
                            error.error_message = response.raw().message()
                            favList.error = error
                        } else {

                            if (response.errorBody() != null) {
                                val gson = Gson()
                                val error: com.ixvavik.android.model.auth.Error =
                                    gson.fromJson(
                                        response.errorBody()!!.charStream(),
                                        com.ixvavik.android.model.auth.Error::class.java
                                    )
                                favList.error = error
                            }

                        }
                    }
                    data.setValue(favList)
                }
            })
        return data
    }



    /**
     * Sends the map of favourite data and reports the outcome through the shared success model. An
     * empty 2xx body changes only the status and keeps the other fields from the previous result.
     */
    fun setFavs(favs:Map<String, String>): LiveData<Success> {
        val data = MutableLiveData<Success>()
        ApiClient.getApiService(IxvavikApp.instance).setFavs(favs)
            .enqueue(object : Callback<Success> {
                override fun onFailure(call: Call<Success>, t: Throwable) {
                    success.responseStatus = Response.STATUS_FAILURE
                    data.setValue(success)
                }

                override fun onResponse(
                    call: Call<Success>,
                    response: retrofit2.Response<Success>
                ) {

                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            success = response.body()!!
                            success.responseStatus = Response.STATUS_SUCCESS

                        } else {
                            success.responseStatus = Response.STATUS_UNKNOWN
                        }

                    } else {
                        success.responseStatus = Response.STATUS_FAILURE

                        if (response.raw().code() != 422) {
                            val error = com.ixvavik.android.model.auth.Error()
                            error.error_message = response.raw().message()
                            success.error = error
                        } else {

                            if (response.errorBody() != null) {
                                val gson = Gson()
                                val error: com.ixvavik.android.model.auth.Error =
                                    gson.fromJson(
                                        response.errorBody()!!.charStream(),
                                        com.ixvavik.android.model.auth.Error::class.java
                                    )
                                success.error = error
                            }

                        }
                    }
                    data.setValue(success)
                }
            })
        return data
    }

    /**
     * Reports that a station was played. Unlike the other methods, it leaves the shared success
     * field alone and only logs the outcome.
     */
    fun stationPlayed(stationId: Int): LiveData<Success> {
        val data: MutableLiveData<Success> = MutableLiveData<Success>()
        ApiClient.getApiService(IxvavikApp.instance).stationPlayed(
            stationId
        ).enqueue(object : Callback<Success> {
            override fun onFailure(call: Call<Success>, t: Throwable) {
                // On a network failure nothing is posted, so observers of the returned LiveData
                // never receive a value.
                Log.e("", "Station played not sent")
            }

            override fun onResponse(call: Call<Success>, response: retrofit2.Response<Success>) {
                // For non-2xx responses body() is null, so observers receive null rather than a
                // model with STATUS_FAILURE.
                data.value = response.body()
                if (response.isSuccessful) {
                    Log.d("", "Station played sent properly")
                } else {
                    Log.d("", "Station played sent error")
                }
            }
        })
        return data
    }

    /**
     * Checks a station for an active contest using the same pattern. Safe calls are used because
     * contest is declared nullable.
     */
    fun isActiveContest(station_id: Int): MutableLiveData<ContestModel> {
        val data = MutableLiveData<ContestModel>()
        ApiClient.getApiService(IxvavikApp.instance).isActiveContest(station_id)
            .enqueue(object : Callback<ContestModel> {
                override fun onFailure(call: Call<ContestModel>, t: Throwable) {
                    contest?.responseStatus = Response.STATUS_FAILURE
                    data.setValue(contest)
                }

                override fun onResponse(
                    call: Call<ContestModel>,
                    response: retrofit2.Response<ContestModel>
                ) {

                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            contest = response.body()!!
                            contest?.responseStatus = Response.STATUS_SUCCESS

                        } else {
                            // A fresh instance keeps contest data from an earlier call from
                            // appearing alongside STATUS_UNKNOWN.
                            contest = ContestModel()
                            contest?.responseStatus = Response.STATUS_UNKNOWN
                        }

                    } else {
                        // On an HTTP error the previous contest data stays in place, and only
                        // responseStatus and error mark the failure.
                        contest?.responseStatus = Response.STATUS_FAILURE

                        if (response.raw().code() != 422) {
                            val error = com.ixvavik.android.model.auth.Error()
                            error.error_message = response.raw().message()
                            contest?.error = error
                        } else {

                            if (response.errorBody() != null) {
                                val gson = Gson()
                                val error: com.ixvavik.android.model.auth.Error =
                                    gson.fromJson(
                                        response.errorBody()!!.charStream(),
                                        com.ixvavik.android.model.auth.Error::class.java
                                    )
                                contest?.error = error
                            }

                        }
                    }
                    // Emits the current contest reference, so observers that keep it may see later
                    // status changes made to the same instance.
                    data.setValue(contest)
                }
            })
        return data
    }
}
