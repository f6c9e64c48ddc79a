// Stand-in for Algolia's search client query (the served client needs the pre-AndroidX
// support library): a text to search and how many hits to return.
package com.algolia.search.saas

import java.net.URLEncoder

class Query(private val queryString: String) {

    private var hitsPerPage: Int? = null

    fun setHitsPerPage(hitsPerPage: Int): Query {
        this.hitsPerPage = hitsPerPage
        return this
    }

    // The query as Algolia's "params" string, e.g. "query=jazz+fm&hitsPerPage=5".
    internal fun build(): String {
        val params = StringBuilder("query=").append(URLEncoder.encode(queryString, "UTF-8"))
        hitsPerPage?.let { params.append("&hitsPerPage=").append(it) }
        return params.toString()
    }
}
