// Stand-in for Algolia's search client (the served client needs the pre-AndroidX support
// library): sends several queries in one POST to the first host and hands the JSON answer
// back on the main thread.
package com.algolia.search.saas

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Client(
    private val applicationID: String,
    private val apiKey: String,
    private val hosts: Array<String>
) {

    enum class MultipleQueriesStrategy { NONE }

    fun multipleQueriesAsync(
        queries: List<IndexQuery>,
        strategy: MultipleQueriesStrategy?,
        handler: CompletionHandler
    ) {
        thread(name = "AlgoliaRequest") {
            var content: JSONObject? = null
            var error: AlgoliaException? = null
            try {
                content = postQueries(queries)
            } catch (e: Exception) {
                error = e as? AlgoliaException ?: AlgoliaException(e.toString())
            }
            Handler(Looper.getMainLooper()).post { handler.requestCompleted(content, error) }
        }
    }

    private fun postQueries(queries: List<IndexQuery>): JSONObject {
        val requests = JSONArray()
        for (indexQuery in queries) {
            requests.put(
                JSONObject()
                    .put("indexName", indexQuery.indexName)
                    .put("params", indexQuery.query.build())
            )
        }
        val body = JSONObject().put("requests", requests).toString()

        // Algolia's client uses HTTPS and, when a host fails, retries on the others. Here plain
        // HTTP goes to hosts[0] only, so a single failure goes straight to the handler.
        val conn = URL("http://${hosts[0]}/1/indexes/*/queries").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("X-Algolia-Application-Id", applicationID)
            conn.setRequestProperty("X-Algolia-API-Key", apiKey)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            if (status !in 200..299) {
                val answer = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw AlgoliaException("HTTP $status $answer".trim())
            }
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
