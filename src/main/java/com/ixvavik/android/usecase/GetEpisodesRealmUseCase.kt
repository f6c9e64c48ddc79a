/*
 * Exposes the stored episodes as LiveData: the repository's Flowable of storage entities is mapped
 * to UI models, moved to the UI thread's scheduler and wrapped for lifecycle-aware observers.
 */
package com.ixvavik.android.usecase

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.repository.episode.StorageEpisodeRepositoryImp
import com.ixvavik.android.repository.executors.JobExecutor
import com.ixvavik.android.repository.executors.UIThread
import com.ixvavik.android.repository.mappers.asUIModel

import io.reactivex.Flowable

/**
 * GetEpisodesRealmUseCase
 *
 * Get episodes from the Realm Database
 */

class GetEpisodesRealmUseCase {

    private val storageEpisodeRepositoryImp = StorageEpisodeRepositoryImp()

    private val postExecutionThread = UIThread()
    private val jobExecutor = JobExecutor()

    fun execute(): LiveData<List<EpisodeModel>> {
        // No subscribeOn is set here, so the upstream Flowable decides which thread does the
        // loading.
        val flowable: Flowable<List<EpisodeModel>> = storageEpisodeRepositoryImp.loadRealmEpisodes().map { storageEntityList ->
            storageEntityList.map { it.asUIModel() }
        }.observeOn(postExecutionThread.scheduler)
        // The LiveData subscribes to the Flowable only while it has active observers.
        return flowable.toLiveData()
    }

}
