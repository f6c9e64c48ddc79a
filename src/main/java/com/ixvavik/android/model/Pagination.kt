/*
 * Current and last page numbers, defaulting to page 1 of 40.
 */
package com.ixvavik.android.model

data class Pagination(
        val current_page: Int = 1,
        val last_page: Int = 40
)
