/*
 * Builds one Retrofit ApiService and caches it together with the Context it was built for. An
 * OkHttp interceptor adds a bearer header to every request whenever a stored user with a token
 * exists.
 */
package com.ixvavik.android.api

import android.content.Context
import com.ixvavik.android.R
import com.ixvavik.android.util.AccountManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private var apiService: ApiService? = null
    private var serviceContext: Context? = null

    // Made once per context; sends the stored user's token with every request
    fun getApiService(context: Context): ApiService {
        // The cache is reused only for the very same Context object, compared by identity; another
        // context builds a new client and replaces the cache.
        apiService?.takeIf { serviceContext === context }?.let { return it }
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The user is read on each request, not when the client is built, so signing in or
                // out later changes the header; with no user or token the request goes without
                // Authorization.
                AccountManager(context).loadUser()?.token?.let {
                    request.header("Authorization", "Bearer $it")
                }
                chain.proceed(request.build())
            }
            .build()
        val service = Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        apiService = service
        serviceContext = context
        return service
    }
}
