// Part of the stub server that stands in for the app's backend, Algolia and the ICY radio streams.
// The shapes below mirror stubs/server/data.json, which Gson reads at start-up.
package com.ixvavik.stub

class Seed(
    val categories: List<Category> = emptyList(),
    val stations: List<Station> = emptyList(),
    val comments: List<Comment> = emptyList(),
    val podcasts: List<Podcast> = emptyList(),
    val episodes: List<Episode> = emptyList(),
    val users: List<User> = emptyList(),
)

class Category(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val image: String = "",
    val featured: Boolean = false,
)

class Contest(val name: String = "", val instructions: String = "")

class Station(
    val id: Int = 0,
    val name: String = "",
    val image: String = "",
    val description: String = "",
    val featured: Boolean = false,
    val share_url: String = "",
    var times_played: Int = 0,
    val category_ids: List<Int> = emptyList(),
    val playlist: List<String> = emptyList(),
    val contest: Contest? = null,
)

class Comment(val station_id: Int = 0, val user: String = "", val date: String = "", val comment: String = "")

class Podcast(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val image: String = "",
    val featured: Boolean = false,
    val category_ids: List<Int> = emptyList(),
)

class Episode(
    val id: Int = 0,
    val podcast_id: Int = 0,
    val name: String = "",
    val description: String = "",
    val date: String = "",
    val file: String = "",
    val seconds: Int = 3,
)

class User(
    val id: Int = 0,
    var name: String = "",
    val email: String = "",
    var password: String? = null,
    var phone: String? = null,
    var country: String = "",
    val facebook_id: String? = null,
    val google_id: String? = null,
    var favourites: List<Int> = emptyList(),
)

/** An answer other than 200: the server turns it into `{"error_code":..,"error_message":..}`. */
class HttpError(val code: Int, message: String) : Exception(message)
