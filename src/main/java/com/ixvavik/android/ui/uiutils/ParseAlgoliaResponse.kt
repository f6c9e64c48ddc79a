/*
 * Turns a multi-index search response JSON string into an AlgoliaModel holding radio stations and
 * podcasts. The top-level "results" array is walked entry by entry; entries whose "index" is
 * "stations" or "podcasts" have their "hits" mapped field by field into model objects, and entries
 * with any other index are skipped. Hits from several entries with the same index collect into one
 * list. Any exception that escapes, such as a malformed string or a result without "hits",
 * discards everything parsed so far and yields a model with two empty lists.
 */
package com.ixvavik.android.ui.uiutils

import com.ixvavik.android.model.CategoryModel
import com.ixvavik.android.model.PodcastModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.algolia_search.AlgoliaModel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun parseAlgoliaResponse(jsonString: String): AlgoliaModel {

    return try {
        val jResponse = JSONObject(jsonString)

        // Returned as is, with its empty lists, when the "results" array is missing.
        val model = AlgoliaModel(arrayListOf(), arrayListOf())
        val stations: ArrayList<RadioStationModel> = arrayListOf()
        val podcasts: ArrayList<PodcastModel> = arrayListOf()

        // A missing or non-array "results" is logged and turned into null rather than thrown, so
        // the outer catch is not reached and the empty model above is returned.
        val results: JSONArray? = try {
            jResponse.getJSONArray("results")
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        results?.let {
            for (i in 0 until results.length()){
                val singleResponse: JSONObject = results.getJSONObject(i)
                // optString gives an empty string when "index" is absent, which matches neither
                // branch, so such an entry is ignored.
                val searchIndex = singleResponse.optString("index")

                if (searchIndex == "stations") {
                    val stationsArray = singleResponse.getJSONArray("hits")

                    for (n in 0 until stationsArray.length()){
                        val jStation = stationsArray.getJSONObject(n)

                        val station = RadioStationModel()
                        val categories = arrayListOf<CategoryModel>()


                        // The opt getters never throw on a missing key: absent numbers become 0,
                        // strings become empty and booleans false, so a sparse hit still yields a
                        // station.
                        station.id = jStation.optInt("id")

                        station.name = jStation.optString("name")
                        station.image = jStation.optString("image")

                        station.description = jStation.optString("description")
                        station.featured =jStation.optBoolean("featured")
                        station.stream = jStation.optString("stream")
                        station.times_played =jStation.optInt("times_played")
                        station.share_url = jStation.optString("share_url")

                        // Categories are optional per station; a missing array is logged and the
                        // station is kept without them.
                        val jCategories = try { jStation.getJSONArray("categories") } catch (e: JSONException) {
                            e.printStackTrace()
                            null
                        }

                        jCategories?.let {
                            for (c in 0 until jCategories.length()){
                                // Each category is guarded on its own, so one non-object element
                                // is skipped without losing the other categories or the station.
                                try {
                                    val jCategory = jCategories.getJSONObject(c)
                                    val categoryModel = CategoryModel()
                                    categoryModel.name = jCategory.optString("name")
                                    categories.add(categoryModel)
                                }catch (e: JSONException){
                                    e.printStackTrace()
                                }
                            }
                            // The safe call adds nothing when the station's own categories list is
                            // null.
                            station.categories?.addAll(categories)
                        }

                        stations.add(station)
                    }

                }   else if(searchIndex == "podcasts") {
                    val podcastsArray = singleResponse.getJSONArray("hits")

                    for ( s in 0 until podcastsArray.length()){
                        val jPodcast = podcastsArray.getJSONObject(s)

                        val podcast = PodcastModel()

                        podcast.id = jPodcast.optInt("id")

                        podcast.name = jPodcast.optString("name")
                        podcast.image = jPodcast.optString("image")

                        podcast.description = jPodcast.optString("description")
                        podcast.featured = jPodcast.optBoolean("featured")
                        podcasts.add(podcast)
                    }
                }

            }

            model.stations = stations
            model.podcasts = podcasts
        }
        model
    }catch (e: Exception){
        AlgoliaModel(arrayListOf(), arrayListOf())
          }

}
