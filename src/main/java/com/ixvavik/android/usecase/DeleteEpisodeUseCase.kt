/*
 * Deletes a stored episode by id as a Completable that does its work on the job executor's
 * scheduler and reports completion or error on the UI thread's scheduler.
 */
package com.ixvavik.android.usecase

import com.ixvavik.android.repository.episode.StorageEpisodeRepositoryImp
import com.ixvavik.android.repository.executors.JobExecutor
import com.ixvavik.android.repository.executors.UIThread

import io.reactivex.Completable

/**
 * DeleteEpisodeUseCase
 *
 * Delete episode from Realm database
 */

class DeleteEpisodeUseCase {

    private val storageEpisodeRepositoryImp = StorageEpisodeRepositoryImp()

    private val postExecutionThread = UIThread()
    private val jobExecutor = JobExecutor()

    /**
     * Nothing is scheduled until a caller subscribes to the returned Completable.
     */
    fun execute(episodeId: Int ): Completable {
        return storageEpisodeRepositoryImp.deleteRealmEpisode(episodeId)
                .subscribeOn(jobExecutor.scheduler)
                .observeOn(postExecutionThread.scheduler)
    }

}
