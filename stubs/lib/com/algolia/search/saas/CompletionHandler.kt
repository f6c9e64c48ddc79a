// Stand-in for Algolia's search client callback (the served client needs the pre-AndroidX
// support library): gets the answer or the error of a request, on the main thread.
package com.algolia.search.saas

import org.json.JSONObject

fun interface CompletionHandler {
    fun requestCompleted(content: JSONObject?, error: AlgoliaException?)
}
