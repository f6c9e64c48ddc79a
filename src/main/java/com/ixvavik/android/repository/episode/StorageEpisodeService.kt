/*
 * RealmService specialized for RLMEpisode with Int; the repository routes save and delete here.
 */
package com.ixvavik.android.repository.episode

import com.ixvavik.android.repository.episode.entities.RLMEpisode
import com.ixvavik.android.services.realm.RealmService

class StorageEpisodeService : RealmService<RLMEpisode, Int>()
