/*
 * Storage contract for episodes: insert and delete signal completion only, while loading streams
 * lists of stored episodes.
 */
package com.ixvavik.android.repository.episode

import com.ixvavik.android.repository.episode.entities.RLMEpisode
import io.reactivex.Completable
import io.reactivex.Flowable

interface StorageEpisodeRepository {
    fun insertRealmEpisode(rlmEpisode: RLMEpisode) : Completable
    fun loadRealmEpisodes() : Flowable<List<RLMEpisode>>
    fun deleteRealmEpisode(id: Int) : Completable
}
