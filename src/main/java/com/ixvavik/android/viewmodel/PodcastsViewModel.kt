/*
 * Gives the UI podcast and episode data. Reads and downloads go straight to PodcastsRepository,
 * while local insert and delete run through use cases that fire on a trigger Observable. The
 * insert and delete methods read episodeModel and episodeID each time their trigger emits, so
 * callers must set those fields first. Every Rx subscription is added to one CompositeDisposable,
 * which onCleared releases.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixvavik.android.model.EpisodeListModel
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.PodcastListModel
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.repository.PodcastsRepository
import com.ixvavik.android.ui.uiutils.ErrorMessageFactory
import com.ixvavik.android.ui.uiutils.SingleLiveEvent
import com.ixvavik.android.usecase.DeleteEpisodeUseCase
import com.ixvavik.android.usecase.GetEpisodesRealmUseCase
import com.ixvavik.android.usecase.InsertEpisodeUseCase

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.io.File

class PodcastsViewModel : ViewModel() {
    private val compositeDispose = CompositeDisposable()
    private val insertEpisodeUseCase = InsertEpisodeUseCase()
    private val deleteEpisodeUseCase = DeleteEpisodeUseCase()
    private val getEpisodesRealmUseCase = GetEpisodesRealmUseCase()
    private val podcastRepository = PodcastsRepository()
    var playingEpisode = MutableLiveData<EpisodeModel>()
    /**
     * The next insert trigger saves this episode. It is read when the trigger fires, not when
     * insertEpisodeRealm is called.
     */
    var episodeModel = EpisodeModel()
    /**
     * The next delete trigger removes the episode with this id, which is likewise read when the
     * trigger fires.
     */
    var episodeID = 0

    fun getPodcasts(page: Int): MutableLiveData<PodcastListModel> {
        return podcastRepository.getPodcasts(page)
    }

    fun getEpisodes(page: Int, podcast: Int): MutableLiveData<EpisodeListModel> {
        return podcastRepository.getEpisodes(page, podcast)
    }

    fun getPodcast(id: Int): MutableLiveData<PodcastModel> {
        return podcastRepository.getPodcast(id)
    }

    fun downloadEpisode(episode: String): MutableLiveData<File> {
        return podcastRepository.downloadEpisode(episode)
    }

    fun cancelDownloadEpisode(episode: String) {
        podcastRepository.cancelDownload(episode)
    }

    /**
     * Sets up an insert pipeline once and returns its LiveData outputs. Each later emission of
     * input.trigger starts one more insert, and calling this method again adds a second,
     * independent subscription.
     */
    fun insertEpisodeRealm(input: InputInsert): OutPutInsert {

        val data = MutableLiveData<Boolean>()
        val errorMessageLiveData = SingleLiveEvent<Int>()
        val backgroundWorkingProgress = MutableLiveData<Boolean>()

        input.trigger
            .subscribe({

                // The inner subscription also goes into the composite, so an insert still in
                // progress is disposed along with the ViewModel.
                insertEpisodeUseCase.execute(episodeModel)
                    .subscribe(

                        {
                            // Success is written through value, so this callback must run on the
                            // main thread. The error path uses postValue, which accepts any
                            // thread.
                            data.value = true
                        }, { error ->
                            errorMessageLiveData.postValue(ErrorMessageFactory.create(error))
                        }

                    ).addTo(compositeDispose)

            }, {

            }).addTo(compositeDispose)

        return OutPutInsert(
            data, backgroundWorkingProgress, errorMessageLiveData
        )
    }

    /**
     * Follows the same pattern as insertEpisodeRealm, deleting whichever id episodeID holds when
     * the trigger emits.
     */
    fun deleteEpisodeRealm(input: InputDelete): OutPutDelete {

        val data = MutableLiveData<Boolean>()
        val errorMessageLiveData = SingleLiveEvent<Int>()
        val backgroundWorkingProgress = MutableLiveData<Boolean>()

        input.trigger
            .subscribe({

                deleteEpisodeUseCase.execute(episodeID)
                    .subscribe(

                        {
                            data.value = true
                        }, { error ->
                            errorMessageLiveData.postValue(ErrorMessageFactory.create(error))
                        }

                    ).addTo(compositeDispose)

            }, {

            }).addTo(compositeDispose)

        return OutPutDelete(
            data, backgroundWorkingProgress, errorMessageLiveData
        )
    }

    fun getEpisodesRealm() : LiveData<List<EpisodeModel>> {
        return getEpisodesRealmUseCase.execute()
    }

    /**
     * Disposing the composite cancels every trigger subscription and any pending insert or delete.
     */
    override fun onCleared() {
        if (!compositeDispose.isDisposed) {
            compositeDispose.dispose()
        }
        super.onCleared()
    }

    data class InputInsert(
        val trigger: Observable<Unit>
    )

    /**
     * errorMessage carries the Int that ErrorMessageFactory.create returns for the failure.
     */
    data class OutPutInsert(

        val response: LiveData<Boolean>,
        val backgroundWorkingProgress: LiveData<Boolean>,
        val errorMessage: SingleLiveEvent<Int>
    )

    data class InputDelete(
        val trigger: Observable<Unit>
    )

    data class OutPutDelete(

        val response: LiveData<Boolean>,
        val backgroundWorkingProgress: LiveData<Boolean>,
        val errorMessage: SingleLiveEvent<Int>
    )
}
