/*
 * Carries the current and last page numbers, both zero by default, serializable by kotlinx and
 * Java.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response
import kotlinx.serialization.Serializable

@Serializable
data class PaginationModel(
    var current_page : Int=0,
    var last_page:Int = 0
):Response(), java.io.Serializable
