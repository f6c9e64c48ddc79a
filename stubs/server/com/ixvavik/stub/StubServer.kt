// Stub server: stands in for the app's REST backend, its Algolia search service and its ICY radio
// streams, which cannot be reached here. Plain JDK HttpServer + Gson, state kept in memory.
package com.ixvavik.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Serves the routes under /api/, Algolia's POST /1/indexes/{*}/queries and the radio streams
 * at /stream/{id}. Binds 127.0.0.1:[port] at construction; [baseUrl] is "http://localhost:<port>/".
 * The data file is read once: a new StubServer starts from it afresh.
 */
class StubServer(port: Int, dataFile: File = File("stubs/server/data.json")) {
    private val seed: Seed = Gson().fromJson(dataFile.readText(), Seed::class.java)
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl = "http://localhost:${http.address.port}/"
    private val store = Store(seed, baseUrl)
    private val gson = GsonBuilder().serializeNulls().create()
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
    @Volatile private var running = false

    private val routes = listOf(
        Route("GET", "/api/stations") { store.stations() },
        Route("POST", "/api/stations/(\\d+)/played") { store.played(it.id()); SUCCESS },
        Route("GET", "/api/stations/(\\d+)/contest") { store.contest(it.id()) },
        Route("GET", "/api/stations/(\\d+)/comments") { store.comments(it.id(), it.page()) },
        Route("POST", "/api/stations/(\\d+)/comments") { store.addComment(it.id(), it.user(), it.form["comment"]); SUCCESS },
        Route("GET", "/api/favourites") { mapOf("favourites" to store.favourites(it.user())) },
        Route("POST", "/api/favourites") { store.setFavourites(it.user(), it.form["favourites"]); SUCCESS },
        Route("POST", "/api/register") { store.register(it.form) },
        Route("POST", "/api/login") { store.login(it.form) },
        Route("POST", "/api/check-user") { mapOf("success" to store.hasUser(it.form["email"])) },
        Route("POST", "/api/user") { store.updateUser(it.user(), it.form) },
        Route("GET", "/api/podcasts") { store.podcasts(it.page()) },
        Route("GET", "/api/podcasts/(\\d+)") { store.podcast(it.id()) },
        Route("GET", "/api/podcasts/(\\d+)/episodes") { store.episodes(it.id(), it.page()) },
        Route("GET", "/api/episodes/files/([^/]+)") { episodeFile(it); Handled },
        Route("POST", "/1/indexes/\\*/queries") { search(it) },
        Route("GET", "/stream/(\\d+)") { stream(it); Handled },
    )

    init {
        http.createContext("/") { handle(it) }
        http.executor = pool
    }

    fun start() {
        running = true
        http.start()
    }

    /** Stops listening, closes open connections and ends running streams. */
    fun stop() {
        running = false
        http.stop(0)
        pool.shutdownNow()
        pool.awaitTermination(2, TimeUnit.SECONDS)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val (route, match) = routes.firstNotNullOfOrNull { r ->
                r.regex.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it }
            } ?: throw HttpError(404, "Not Found")
            val result = route.handler(Request(ex, match.groupValues.drop(1)))
            if (result !== Handled) sendJson(ex, 200, result)
        } catch (e: HttpError) {
            sendJson(ex, e.code, mapOf("error_code" to e.code, "error_message" to e.message))
        } catch (e: IOException) {
            // the client went away
        } catch (e: InterruptedException) {
            // the server is stopping
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, mapOf("error_code" to 500, "error_message" to e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun sendJson(ex: HttpExchange, code: Int, body: Any?) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun episodeFile(req: Request) {
        val episode = store.episodeByFile(req.groups[0]) ?: throw HttpError(404, "File not found")
        val bytes = Audio.wavFile(episode.seconds, 300 + 40 * (episode.id % 10))
        req.ex.responseHeaders.set("Content-Type", "audio/wav")
        req.ex.sendResponseHeaders(200, bytes.size.toLong()) // sets Content-Length
        req.ex.responseBody.write(bytes)
    }

    /**
     * Unlike Algolia, which rejects a request that lacks a valid application ID and API key, this
     * stub checks no credentials and answers any well-formed body.
     */
    private fun search(req: Request): Any {
        val body = try {
            gson.fromJson(req.body, SearchBody::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: throw HttpError(400, "Invalid JSON body")
        val results = body.requests.map { r ->
            val params = parseForm(r.params)
            val hits = params["hitsPerPage"]?.toIntOrNull() ?: 20
            // Only the query and hitsPerPage params are read, so others that Algolia honours, such
            // as page or filters, are ignored here. Each result also holds just index and hits,
            // without the nbHits, page and other fields that Algolia returns.
            mapOf("index" to r.indexName, "hits" to store.search(r.indexName, params["query"] ?: "", hits))
        }
        return mapOf("results" to results)
    }

    private fun stream(req: Request) {
        val station = store.station(req.id())
        val icy = req.ex.requestHeaders.getFirst("Icy-MetaData")?.trim() == "1"
        req.ex.responseHeaders.apply {
            set("Content-Type", "audio/wav")
            set("icy-name", station.name)
            set("icy-description", station.description)
            set("icy-genre", store.categoriesOf(station.category_ids).firstOrNull()?.name ?: "")
            set("icy-br", (Audio.BYTES_PER_SECOND * 8 / 1000).toString())
            set("icy-url", station.share_url)
            if (icy) set("icy-metaint", Audio.META_INT.toString())
        }
        req.ex.sendResponseHeaders(200, 0) // unknown length: chunked
        val playlist = station.playlist.ifEmpty { listOf(station.name) }
        Audio.stream(req.ex.responseBody, 220 + 55 * (station.id % 6), playlist, icy) { running }
    }

    private class Route(val method: String, pattern: String, val handler: (Request) -> Any?) {
        val regex = Regex(pattern)
    }

    private inner class Request(val ex: HttpExchange, val groups: List<String>) {
        val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val form: Map<String, String> by lazy { parseForm(body) }
        private val query: Map<String, String> by lazy { parseForm(ex.requestURI.rawQuery) }

        fun id(): Int = groups[0].toIntOrNull() ?: throw HttpError(404, "Not Found")
        fun page(): Int = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1

        /** The user whose token the request carries ("Authorization: Bearer <token>"), or 401. */
        fun user(): User {
            val header = ex.requestHeaders.getFirst("Authorization")?.trim() ?: ""
            val token = BEARER.matchEntire(header)?.groupValues?.get(1)
            return store.userByToken(token) ?: throw HttpError(401, "Unauthenticated")
        }
    }

    private class SearchBody(val requests: List<SearchRequest> = emptyList())
    private class SearchRequest(val indexName: String = "", val params: String = "")

    /** Marks a route that wrote its own response. */
    private object Handled

    companion object {
        private val SUCCESS = mapOf("success" to true)
        private val BEARER = Regex("Bearer\\s+(\\S+)", RegexOption.IGNORE_CASE)

        /** Parses "a=1&b=x%20y" (form bodies, query strings, Algolia params). */
        fun parseForm(text: String?): Map<String, String> =
            (text ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
            }
    }
}
