/*
 * A category record, usable with kotlinx.serialization and as a Java Serializable; every field has
 * a non-null default.
 */
package com.ixvavik.android.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryModel(
    var id: Int? = 0,
    var name: String? = "",
    var description: String? = "",
    var image: String? = "",
    var featured: Boolean? = false
) : java.io.Serializable
