/*
 * Saves an episode: the UI model becomes a storage entity, and the repository's insert Completable
 * runs on the job executor's scheduler with its result delivered on the UI thread's scheduler.
 */
package com.ixvavik.android.usecase

import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.repository.episode.StorageEpisodeRepositoryImp
import com.ixvavik.android.repository.executors.JobExecutor
import com.ixvavik.android.repository.executors.UIThread
import com.ixvavik.android.repository.mappers.asStorageEntity

import io.reactivex.Completable

/**
 * InsertEpisodeUseCase
 *
 * Insert episode into Realm database
 */

class InsertEpisodeUseCase {

    private val storageEpisodeRepositoryImp = StorageEpisodeRepositoryImp()

    private val postExecutionThread = UIThread()
    private val jobExecutor = JobExecutor()

    fun execute(episodeModel: EpisodeModel): Completable {
        // The model is converted as soon as execute is called, not when the Completable is
        // subscribed.
        return storageEpisodeRepositoryImp.insertRealmEpisode(episodeModel.asStorageEntity())
                .subscribeOn(jobExecutor.scheduler)
                .observeOn(postExecutionThread.scheduler)
    }

}
