/*
 * Fetches podcast lists, episode lists, single podcasts and episode audio through the API service
 * from ApiClient, and returns each result as LiveData that is filled later by an asynchronous
 * Retrofit callback. The three fetch methods share one pattern. A non-null body replaces the
 * matching cached field and is marked STATUS_SUCCESS. An empty body keeps the old object and marks
 * it STATUS_UNKNOWN. An HTTP or network failure marks it STATUS_FAILURE. Downloads are stored by
 * episode key so cancelDownload can stop them, and the body is streamed to a file on a background
 * thread before the File is posted.
 */
package com.ixvavik.android.repository

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.ixvavik.android.IxvavikApp.Companion.instance
import com.ixvavik.android.api.ApiClient
import com.ixvavik.android.api.ApiService
import com.ixvavik.android.model.EpisodeListModel
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.PodcastListModel
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.auth.Error
import com.ixvavik.android.util.Response.Companion.STATUS_FAILURE
import com.ixvavik.android.util.Response.Companion.STATUS_SUCCESS
import com.ixvavik.android.util.Response.Companion.STATUS_UNKNOWN

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PodcastsRepository {

    /**
     * These fields persist between calls and are mutated by the callbacks. A failed response
     * returns the previous call's object with only its status and error changed, so observers may
     * still see earlier data.
     */
    var podcastList: PodcastListModel = PodcastListModel()
    var podcast: PodcastModel = PodcastModel()
    var episodeList: EpisodeListModel = EpisodeListModel()
    var episode: EpisodeModel = EpisodeModel()

    private lateinit var apiServiceDownload : ApiService
    /**
     * Keyed by the string passed to downloadEpisode. Starting a second download with the same key
     * overwrites the stored call, so cancelDownload reaches only the latest one.
     */
    private val downloadCalls = HashMap<String, Call<ResponseBody>>()

    /**
     * Returns an empty LiveData immediately, and the value arrives only when the callback runs.
     * Observers therefore see nothing until then.
     */
    fun getPodcasts(page: Int): MutableLiveData<PodcastListModel> {
        val data = MutableLiveData<PodcastListModel>()

        ApiClient.getApiService(instance).getPodcasts(page).enqueue(object : Callback<PodcastListModel> {
            override fun onResponse(call: Call<PodcastListModel>, response: Response<PodcastListModel>) {
                when {
                    response.isSuccessful -> when {
                        response.body() != null -> {
                            podcastList = response.body()!!
                            podcastList.responseStatus = STATUS_SUCCESS
                        }
                        else -> {
                            // A successful response with no body empties the cached list's data
                            // but leaves its other fields, such as a previous error, as they were.
                            podcastList.data.clear()
                            podcastList.responseStatus = STATUS_UNKNOWN
                        }
                    }

                    else -> {
                        podcastList.responseStatus = STATUS_FAILURE
                        when {
                            // The when order means every status other than 422 gets the HTTP
                            // reason phrase as its message, and only a 422 has its error body
                            // parsed as JSON into Error. For example, a 500 stores the raw
                            // message. A 422 with no error body leaves error unchanged from the
                            // previous call.
                            response.raw().code() != 422 -> podcastList.error = Error(error_message = response.raw().message())

                            response.errorBody() != null -> podcastList.error = Gson().fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                }
                // setValue must run on the main thread, and Retrofit on Android delivers enqueue
                // callbacks there.
                data.setValue(podcastList)
            }
            override fun onFailure(call: Call<PodcastListModel>, t: Throwable) {
                // A network failure sets only the status, so any earlier error object stays
                // attached.
                podcastList.responseStatus = STATUS_FAILURE
                data.setValue(podcastList)
            }
        })

        return data
    }

    fun getEpisodes(page: Int, podcastId: Int): MutableLiveData<EpisodeListModel> {
        val data = MutableLiveData<EpisodeListModel>()

        // The podcast id is sent as a string, with the page number after it.
        ApiClient.getApiService(instance).getEpisodes(podcastId.toString(),page).enqueue(object : Callback<EpisodeListModel> {
            override fun onResponse(call: Call<EpisodeListModel>, response: Response<EpisodeListModel>) {
                when {
                    response.isSuccessful -> when {
                        response.body() != null -> {
                            episodeList = response.body()!!
                            episodeList.responseStatus = STATUS_SUCCESS
                        }
                        else -> {
                            episodeList.data.clear()
                            episodeList.responseStatus = STATUS_UNKNOWN
                        }
                    }
                    else -> {
                        episodeList.responseStatus = STATUS_FAILURE
                        when {
                            response.raw().code() != 422 -> episodeList.error = Error(error_message = response.raw().message())
                            response.errorBody() != null -> episodeList.error = Gson().fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                }
                data.setValue(episodeList)
            }
            override fun onFailure(call: Call<EpisodeListModel>, t: Throwable) {
                episodeList.responseStatus = STATUS_FAILURE
                data.setValue(episodeList)
            }
        })

        return data
    }

    fun getPodcast(id: Int): MutableLiveData<PodcastModel> {
        val data = MutableLiveData<PodcastModel>()

        ApiClient.getApiService(instance).getPodcast(id).enqueue(object : Callback<PodcastModel> {
            override fun onResponse(call: Call<PodcastModel>, response: Response<PodcastModel>) {
                when {
                    response.isSuccessful -> {
                        when {
                            response.body() != null -> {
                                podcast = response.body()!!
                                podcast.responseStatus = STATUS_SUCCESS
                            }
                            else -> {
                                // Unlike the list methods, an empty body clears nothing, so the
                                // previously cached podcast is returned with STATUS_UNKNOWN.
                                podcast.responseStatus = STATUS_UNKNOWN
                            }
                        }
                    }
                    else -> {
                        podcast.responseStatus = STATUS_FAILURE
                        when {
                            response.raw().code() != 422 -> podcast.error = Error(error_message = response.raw().message())
                            response.errorBody() != null -> podcast.error = Gson().fromJson(response.errorBody()!!.charStream(), Error::class.java)
                        }
                    }
                }
                data.setValue(podcast)
            }
            override fun onFailure(call: Call<PodcastModel>, t: Throwable) {
                podcast.responseStatus = STATUS_FAILURE
                data.setValue(podcast)
            }
        })

        return data
    }

    fun downloadEpisode(episode: String): MutableLiveData<File> {
        val destinationFileLiveData = MutableLiveData<File>()

        apiServiceDownload = ApiClient.getApiService(instance)
        // The call is stored before enqueue, so cancelDownload can reach it as soon as this method
        // returns.
        apiServiceDownload.downloadEpisode(episode).also { downloadCalls[episode] = it }.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.d("", "server contacted and has file")
                    // Writing to disk runs on a background thread, so the result must use
                    // postValue. The failure branches run on the callback thread and can set value
                    // directly.
                    doAsync {
                        val file: File?
                        val body: ResponseBody? = response.body()
                        // A null body is reported the same way as a failed download: the LiveData
                        // receives null.
                        file = if(body == null) {
                            null
                        } else {
                            writeResponseBodyToDisk(episode, body)
                        }
                        destinationFileLiveData.postValue(file)
                        Log.d("", "file download was a success? $file")
                    }
                } else {
                    destinationFileLiveData.value = null
                    Log.d("", "server contact failed")
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                destinationFileLiveData.value = null
                Log.e("", "error")
            }
        })

        return destinationFileLiveData
    }

    fun cancelDownload(episode: String){
        // remove returns null for an unknown or already removed key, so the call does nothing in
        // that case. Cancelling an enqueued call leads Retrofit to invoke onFailure, which sets
        // null on the download's LiveData.
        downloadCalls.remove(episode)?.cancel()
    }

    // Writes the body into the app's files directory; returns null, and leaves no partial file, on I/O failure.
    private fun writeResponseBodyToDisk(episode: String, body: ResponseBody): File? {
        return try {
            val baseDir = instance.applicationContext.filesDir
            val destinationFile = File(baseDir, episode)
            // Rejects episode names that resolve outside filesDir, such as "../other" or an
            // absolute path. Appending the separator stops a sibling directory whose name merely
            // begins with the base name from passing the prefix test.
            if (!destinationFile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                return null
            }
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val fileReader = ByteArray(4096)
                // contentLength can be -1 when the size is unknown. It is used only in the
                // progress log.
                val fileSize: Long = body.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(destinationFile)
                while (true) {
                    val read: Int = inputStream.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    // Only the bytes read in this pass are written, since the buffer may still
                    // hold stale bytes beyond them.
                    outputStream.write(fileReader, 0, read)
                    fileSizeDownloaded += read.toLong()
                    Log.d("", "file download: $fileSizeDownloaded of $fileSize")
                }
                outputStream.flush()
                destinationFile
            } catch (e: IOException) {
                // Deleting here means a failed write leaves no partial file behind.
                destinationFile.delete()
                null
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            null
        }
    }

}
