/*
 * Defines the Realm-persisted record for one podcast episode, holding its metadata, linked
 * categories, download flag and saved playback position.
 */
package com.ixvavik.android.repository.episode.entities

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Realm needs the class open and a no-argument constructor, which the defaults on every parameter
 * provide; id is the primary key, so it must be unique per stored episode.
 */
@RealmClass
open class RLMEpisode(
    @PrimaryKey
    var id: Int = 0,
    var name: String = "",
    var description: String = "",
    var image: String = "",
    var date: String = "",
    var file_url: String = "",
    var podcast_id: Int = 0,
    var categories: RealmList<RLMCategory>? = RealmList(),
    var downloading: Boolean = false,
    var current_position: Long = 0L
) : RealmObject() {}
