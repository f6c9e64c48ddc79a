/*
 * Implements episode storage on the default Realm, delegating insert and delete to
 * StorageEpisodeService and building the load stream directly from a Realm query.
 */
package com.ixvavik.android.repository.episode

import com.ixvavik.android.repository.episode.entities.RLMEpisode
import com.ixvavik.android.repository.extensions.addRealmSchedulers
import com.ixvavik.android.repository.extensions.toFlowableList
import io.reactivex.Completable
import io.reactivex.Flowable
import io.realm.Realm

class StorageEpisodeRepositoryImp : StorageEpisodeRepository {

    private val storageEpisodeService = StorageEpisodeService()

    override fun insertRealmEpisode(rlmEpisode: RLMEpisode): Completable {
        return storageEpisodeService.save(rlmEpisode)
    }

    override fun loadRealmEpisodes() : Flowable<List<RLMEpisode>> {
        // Deferred so the Realm instance is opened on subscription
        return Flowable.defer {
            // The opened Realm is handed to toFlowableList along with the asynchronous result of
            // querying every RLMEpisode.
            Realm.getDefaultInstance().run {
                where(RLMEpisode::class.java)
                    .findAllAsync()
                    .toFlowableList(this)
            }
        }.addRealmSchedulers()
    }

    override fun deleteRealmEpisode(id: Int) : Completable {
        // Unlike loading, the Realm is opened when this method is called, not on subscription.
        val realm = Realm.getDefaultInstance()
        val query = realm.where(RLMEpisode::class.java).equalTo("id", id)
        return storageEpisodeService.delete(query)
    }

}
