/*
 * Converts episodes and their nested categories between Realm storage entities and UI models, in
 * both directions, copying fields one for one. Each episode conversion passes its category list to
 * a list helper, which converts each category with the matching single-category function.
 */
package com.ixvavik.android.repository.mappers

import com.ixvavik.android.model.CategoryModel
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.repository.episode.entities.RLMCategory
import com.ixvavik.android.repository.episode.entities.RLMEpisode
import io.realm.RealmList

/**
 * Only categories need a helper, because they are a nested list; every other field is copied
 * unchanged.
 */
fun RLMEpisode.asUIModel(): EpisodeModel {
    return EpisodeModel(
        id = this.id,
        name = this.name,
        description = this.description,
        image = this.image,
        date = this.date,
        file_url = this.file_url,
        podcast_id = this.podcast_id,
        categories = getUICategoriesModel(this.categories),
        downloading = this.downloading,
        current_position = this.current_position
    )
}

//Categories sub item of the episode to get the UI Model Categories
fun getUICategoriesModel(realmObj: RealmList<RLMCategory>?): ArrayList<CategoryModel>? {
    // A null Realm list still gives an empty list, so this function never returns null despite its
    // nullable type.
    val arrayList = arrayListOf<CategoryModel>()
    realmObj?.let { arrayRealmobj ->
        for (option in arrayRealmobj) {
            // Items keep their order from the Realm list.
            arrayList.add(option.asUIModel())
        }

    }
    return arrayList
}

fun RLMCategory.asUIModel(): CategoryModel {
    return CategoryModel(
        id = this.id,
        name = this.name,
        description = this.description,
        image = this.image,
        featured = this.featured
    )
}

/**
 * Builds a new entity and does not write to Realm; storing it is left to the caller.
 */
fun EpisodeModel.asStorageEntity(): RLMEpisode {
    return RLMEpisode(
        id = this.id,
        name = this.name,
        description = this.description,
        image = this.image,
        date = this.date,
        file_url = this.file_url,
        podcast_id = this.podcast_id,
        categories = getRLMCategoriesEntity(this.categories),
        downloading = this.downloading,
        current_position = this.current_position
    )
}

fun getRLMCategoriesEntity(entityObj: ArrayList<CategoryModel>?): RealmList<RLMCategory> {
    // A null input list gives an empty RealmList, and the input order is kept.
    val realmList = RealmList<RLMCategory>()

    entityObj?.forEach() { option ->
        realmList.add(option.asStorageEntity())
    }
    return realmList
}

fun CategoryModel.asStorageEntity(): RLMCategory {
    return RLMCategory(
        id = this.id,
        name = this.name,
        description = this.description,
        image = this.image,
        featured = this.featured
    )
}
