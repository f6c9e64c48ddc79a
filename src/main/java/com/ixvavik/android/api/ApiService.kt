/*
 * Declares the backend's HTTP API for Retrofit, which generates the implementation from these
 * annotations. Each method returns a Call that does nothing until the caller runs execute() or
 * enqueue(), and a Call can be run only once. Paths are relative to the base URL. List endpoints
 * take a page query parameter, and form posts send a field map URL-encoded.
 */
package com.ixvavik.android.api

import com.ixvavik.android.model.CommentListModel
import com.ixvavik.android.model.ContestModel
import com.ixvavik.android.model.EpisodeListModel
import com.ixvavik.android.model.FavouritesModel
import com.ixvavik.android.model.PodcastListModel
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.model.UserModel
import com.ixvavik.android.model.auth.SignModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    @GET("stations")
    fun getStations(): Call<ArrayList<RadioStationModel>>

    @POST("stations/{id}/played")
    fun stationPlayed(@Path("id") stationId: Int): Call<Success>

    @GET("stations/{id}/contest")
    fun isActiveContest(@Path("id") stationId: Int): Call<ContestModel>

    @GET("stations/{id}/comments")
    fun loadComments(@Path("id") stationId: Int, @Query("page") page: Int): Call<CommentListModel>

    @FormUrlEncoded
    @POST("stations/{id}/comments")
    fun postComment(@Path("id") stationId: Int, @FieldMap requestParams: Map<String, String?>): Call<Success>

    @GET("favourites")
    fun getFavs(): Call<FavouritesModel>

    @FormUrlEncoded
    @POST("favourites")
    fun setFavs(@FieldMap favs: Map<String, String>): Call<Success>

    @FormUrlEncoded
    @POST("register")
    fun registerUser(@FieldMap requestParams: Map<String, String>): Call<SignModel>

    @FormUrlEncoded
    @POST("login")
    fun loginUser(@FieldMap requestParams: Map<String, String>): Call<SignModel>

    @FormUrlEncoded
    @POST("check-user")
    fun checkUser(@FieldMap requestParams: Map<String, String>): Call<Success>

    @FormUrlEncoded
    @POST("user")
    fun updateUser(@FieldMap requestParams: Map<String, String?>): Call<UserModel>

    @GET("podcasts")
    fun getPodcasts(@Query("page") page: Int): Call<PodcastListModel>

    @GET("podcasts/{id}")
    fun getPodcast(@Path("id") id: Int): Call<PodcastModel>

    @GET("podcasts/{id}/episodes")
    fun getEpisodes(@Path("id") podcastId: String, @Query("page") page: Int): Call<EpisodeListModel>

    @Streaming
    @GET("episodes/files/{name}")
    fun downloadEpisode(@Path("name") fileName: String): Call<ResponseBody>
}
