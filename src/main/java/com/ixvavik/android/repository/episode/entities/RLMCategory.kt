/*
 * Realm-stored category; being open with all parameters defaulted gives Realm the subclassable,
 * no-argument-constructible class it requires.
 */
package com.ixvavik.android.repository.episode.entities

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class RLMCategory(
    var id: Int? = 0,
    var name: String? = "",
    var description: String? = "",
    var image: String? = "",
    var featured: Boolean? = false
) : RealmObject()
