// Part of the stub server that stands in for the app's backend, Algolia and the ICY radio streams.
// Store holds the in-memory state (seeded from data.json) and builds the JSON the app parses.
package com.ixvavik.stub

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.HexFormat

class Store(seed: Seed, private val baseUrl: String) {
    private val categories = seed.categories.associateBy { it.id }
    private val stations = seed.stations
    private val comments = seed.comments.toMutableList()
    private val podcasts = seed.podcasts
    private val episodes = seed.episodes
    private val users = seed.users.toMutableList()
    private val tokens = HashMap<String, User>()
    private val random = SecureRandom()

    // ---- stations ----

    @Synchronized fun stations(): List<Map<String, Any?>> = stations.map(::stationJson)

    @Synchronized fun station(id: Int): Station =
        stations.firstOrNull { it.id == id } ?: throw HttpError(404, "Station not found")

    @Synchronized fun played(id: Int) { station(id).times_played++ }

    @Synchronized fun contest(id: Int): Map<String, Any?> {
        val contest = station(id).contest ?: throw HttpError(404, "No active contest")
        return mapOf("name" to contest.name, "instructions" to contest.instructions)
    }

    fun categoriesOf(ids: List<Int>): List<Category> = ids.mapNotNull { categories[it] }

    // ---- comments ----

    @Synchronized fun comments(stationId: Int, page: Int): Map<String, Any?> {
        station(stationId)
        // Newest first; among equal dates the later-added comment comes first.
        val list = comments.filter { it.station_id == stationId }.asReversed().sortedByDescending { it.date }
        return page(list, page, COMMENTS_PER_PAGE) {
            mapOf("user" to mapOf("name" to it.user), "date" to it.date, "comment" to it.comment)
        }
    }

    @Synchronized fun addComment(stationId: Int, user: User, text: String?) {
        station(stationId)
        if (text.isNullOrBlank()) throw HttpError(422, "The comment field is required.")
        val now = LocalDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT)
        comments += Comment(stationId, user.name, now, text.trim())
    }

    // ---- users ----

    @Synchronized fun userByToken(token: String?): User? = token?.let { tokens[it] }

    @Synchronized fun hasUser(email: String?): Boolean = findUser(email) != null

    @Synchronized fun register(form: Map<String, String>): Map<String, Any?> {
        for (field in listOf("email", "name", "country")) {
            if (form[field].isNullOrBlank()) throw HttpError(422, "The $field field is required.")
        }
        if (findUser(form["email"]) != null) throw HttpError(422, "The email has already been taken.")
        val user = User(
            id = (users.maxOfOrNull { it.id } ?: 0) + 1,
            name = form.getValue("name").trim(),
            email = form.getValue("email").trim(),
            password = form["password"]?.takeIf { it.isNotEmpty() },
            phone = form["phone"]?.takeIf { it.isNotBlank() },
            country = form.getValue("country").trim(),
            facebook_id = form["facebook_id"]?.takeIf { it.isNotBlank() },
            google_id = form["google_id"]?.takeIf { it.isNotBlank() },
        )
        users += user
        return signedIn(user)
    }

    @Synchronized fun login(form: Map<String, String>): Map<String, Any?> {
        if (form["facebook_token"] != null || form["google_token"] != null) {
            throw HttpError(422, "Could not verify the social account")
        }
        val user = findUser(form["email"])?.takeIf { it.password != null && it.password == form["password"] }
            ?: throw HttpError(422, "These credentials do not match our records.")
        return signedIn(user)
    }

    @Synchronized fun updateUser(user: User, form: Map<String, String>): Map<String, Any?> {
        form["name"]?.takeIf { it.isNotBlank() }?.let { user.name = it.trim() }
        form["password"]?.takeIf { it.isNotEmpty() }?.let { user.password = it }
        form["phone"]?.let { user.phone = it.trim().ifEmpty { null } }
        form["country"]?.takeIf { it.isNotBlank() }?.let { user.country = it.trim() }
        return userJson(user)
    }

    @Synchronized fun favourites(user: User): List<Int> = user.favourites

    /** [raw] is "1,2,3", or "[]" for an empty list. */
    @Synchronized fun setFavourites(user: User, raw: String?) {
        if (raw == null) throw HttpError(422, "The favourites field is required.")
        user.favourites = raw.trim().removePrefix("[").removeSuffix("]").split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }
            .map { it.toIntOrNull() ?: throw HttpError(422, "The favourites field must be a list of station ids.") }
            .distinct()
    }

    private fun findUser(email: String?): User? =
        email?.trim()?.let { e -> users.firstOrNull { it.email.equals(e, ignoreCase = true) } }

    private fun signedIn(user: User): Map<String, Any?> {
        val token = HexFormat.of().formatHex(ByteArray(32).also(random::nextBytes))
        tokens[token] = user
        return mapOf("user" to userJson(user), "token" to token)
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "country" to u.country,
        "is_social" to (u.facebook_id != null || u.google_id != null),
        "facebook_id" to u.facebook_id, "google_id" to u.google_id,
    )

    // ---- podcasts ----

    @Synchronized fun podcasts(page: Int): Map<String, Any?> = page(podcasts, page, PODCASTS_PER_PAGE, ::podcastJson)

    // Without its episodes: the detail loads their pages itself
    @Synchronized fun podcast(id: Int): Map<String, Any?> = podcastJson(podcastById(id))

    @Synchronized fun episodes(podcastId: Int, page: Int): Map<String, Any?> {
        val podcast = podcastById(podcastId)
        val list = episodes.filter { it.podcast_id == podcastId }.sortedByDescending { it.date }
        return page(list, page, EPISODES_PER_PAGE) { episodeJson(it, podcast) }
    }

    @Synchronized fun episodeByFile(name: String): Episode? = episodes.firstOrNull { it.file == name }

    private fun podcastById(id: Int) = podcasts.firstOrNull { it.id == id } ?: throw HttpError(404, "Podcast not found")

    // ---- search (Algolia stand-in) ----

    /** Records whose name, description or category names have, for every query word, a word starting with it. */
    @Synchronized fun search(index: String, query: String, hitsPerPage: Int): List<Map<String, Any?>> {
        // Algolia's default query type treats only the last query word as a prefix, tolerates
        // typos and ranks hits by relevance. Here every word matches as a prefix, typos never
        // match, and hits keep the seed's order.
        val words = query.lowercase().split(WHITESPACE).filter { it.isNotEmpty() }
        fun matches(texts: List<String>): Boolean {
            val recordWords = texts.flatMap { it.lowercase().split(NON_WORD) }.filter { it.isNotEmpty() }
            return words.all { w -> recordWords.any { it.startsWith(w) } }
        }
        fun texts(name: String, description: String, ids: List<Int>) =
            listOf(name, description) + categoriesOf(ids).map { it.name }
        val limit = hitsPerPage.coerceIn(0, 1000)
        return when (index) {
            "stations" -> stations.filter { matches(texts(it.name, it.description, it.category_ids)) }
                .take(limit).map(::stationJson)
            "podcasts" -> podcasts.filter { matches(texts(it.name, it.description, it.category_ids)) }
                .take(limit).map(::podcastJson)
            else -> throw HttpError(404, "Index $index does not exist")
        }
    }

    // ---- JSON shapes ----

    private fun stationJson(s: Station) = mapOf(
        "id" to s.id, "name" to s.name, "image" to s.image, "description" to s.description,
        "featured" to s.featured, "stream" to "${baseUrl}stream/${s.id}", "share_url" to s.share_url,
        "times_played" to s.times_played, "categories" to categoriesOf(s.category_ids),
    )

    private fun podcastJson(p: Podcast) = mapOf(
        "id" to p.id, "name" to p.name, "description" to p.description, "image" to p.image,
        "featured" to p.featured, "categories" to categoriesOf(p.category_ids),
    )

    private fun episodeJson(e: Episode, p: Podcast) = mapOf(
        "id" to e.id, "name" to e.name, "description" to e.description, "image" to p.image, "date" to e.date,
        "file_url" to "${baseUrl}api/episodes/files/${e.file}", "podcast_id" to e.podcast_id,
        "categories" to categoriesOf(p.category_ids),
    )

    private fun <T> page(items: List<T>, page: Int, size: Int, json: (T) -> Any): Map<String, Any?> {
        val lastPage = maxOf(1, (items.size + size - 1) / size)
        val from = minOf(items.size.toLong(), (page - 1L) * size).toInt()
        return mapOf(
            "data" to items.drop(from).take(size).map(json),
            "pagination" to mapOf("current_page" to page, "last_page" to lastPage),
        )
    }

    companion object {
        const val COMMENTS_PER_PAGE = 10
        const val PODCASTS_PER_PAGE = 6
        const val EPISODES_PER_PAGE = 5
        val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val WHITESPACE = Regex("\\s+")
        private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    }
}
