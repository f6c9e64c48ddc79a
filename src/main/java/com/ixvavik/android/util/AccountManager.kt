/*
 * Persists the signed-in user, playback history, favourites, miniplayer text and a first-launch
 * flag in the app's default SharedPreferences, storing objects as Gson JSON strings. Each setter
 * writes through an editor with apply(), so the new value is visible in memory at once while the
 * disk write happens asynchronously. Loaders read with an empty-string default, which Gson turns
 * into null, so absent keys give null objects or, where an elvis fallback exists, empty lists.
 * Storing and clearing the user also subscribe and unsubscribe the device from a Firebase Cloud
 * Messaging topic named after the user's country code.
 */
package com.ixvavik.android.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.auth.SignModel

import java.util.Locale

class AccountManager(context: Context?) {

    private val LOGGEDUSER = "LOGGEDUSER"
    private val LASTSTATIONPLAYED = "LASTSTATIONPLAYED"
    private val LASTEPISODEPLAYED = "LASTEPISODEPLAYED"
    private val RECENTSTATIONLIST = "RECENTSTATIONLIST"
    private val FAVSTATIONS = "FAVSTATIONS"
    private val MINIPLAYERNAME = "MINIPLAYERNAME"
    private val MINIPLAYERDESC = "MINIPLAYERDESC"
    private val FIRSTLAUCH = "FIRSTLAUCH"

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val appSettings = AppSettings()

    private val recentList = arrayListOf<Int>()

    fun storeUser(signModel: SignModel) {

        // A user without a country gets the device locale's country code, for example "DE", before
        // saving, so the topic subscription below has a name to use.
        if (signModel.user?.country == null) signModel.user?.country = Locale.getDefault().country
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(LOGGEDUSER, Gson().toJson(signModel))
        preferencesEditor.apply()

        subscribeToFirebase(signModel)
    }

    private fun subscribeToFirebase(signModel: SignModel) {
        signModel.user?.country?.let {
            FirebaseMessaging.getInstance().subscribeToTopic(it)
        }
        Log.d("Subscribe", "Subscribed to country topic")
    }

    fun loadUser(): SignModel? {
        return Gson().fromJson(preferences.getString(LOGGEDUSER, ""), SignModel::class.java)
    }

    fun clearUser() {
        // Read before clear(), since clearing removes the stored user and with it the country
        // needed to unsubscribe.
        val currentUser = loadUser()
        val preferencesEditor = preferences.edit()
        // clear() wipes every key in the default preferences, including favourites, recent
        // stations and last played items, not only the user.
        preferencesEditor.clear()
        preferencesEditor.apply()

        unsubscribeFromFirebase(currentUser)
        // Written after the clear so the flag survives it; firstLaunch() would report true anyway
        // from its default.
        setFirstLaunch(true)
    }

    fun unsubscribeFromFirebase(user: SignModel?) {
        user?.user?.country?.let {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
        }
    }

    fun setLastStationPlayed(lastStationPlayed: RadioStationModel?) {
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(LASTSTATIONPLAYED, Gson().toJson(lastStationPlayed))
        preferencesEditor.apply()
    }

    fun setLastEpisodePlayed(lastEpisodePlayed: EpisodeModel?) {
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(LASTEPISODEPLAYED, Gson().toJson(lastEpisodePlayed))
        preferencesEditor.apply()
    }

    fun loadLastStationPlayed(): RadioStationModel? {
        return Gson().fromJson(preferences.getString(LASTSTATIONPLAYED, ""), RadioStationModel::class.java)
    }

    fun loadLastEpisodePlayed(): EpisodeModel? {
        return Gson().fromJson(preferences.getString(LASTEPISODEPLAYED, ""), EpisodeModel::class.java)
    }

    fun setFavourite(favourites: ArrayList<Int>) {

        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(FAVSTATIONS, Gson().toJson(favourites))
        preferencesEditor.apply()
    }

    /**
     * Before any favourites are saved the stored value is missing, Gson returns null for the empty
     * string, and the elvis yields an empty list.
     */
    fun getFavourites(): ArrayList<Int> {
        return Gson().fromJson(
                preferences.getString(FAVSTATIONS, ""),
                object : TypeToken<ArrayList<Int>>() {}.type
        ) ?: arrayListOf()
    }

    fun storeMiniplayerInfo(miniplayerName: String, miniplayerDesc: String) {
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(MINIPLAYERNAME, miniplayerName)
        preferencesEditor.putString(MINIPLAYERDESC, miniplayerDesc)
        preferencesEditor.apply()
    }

    fun loadMiniplayerName(): String? {
        return preferences.getString(MINIPLAYERNAME, "")
    }

    fun loadMiniplayerDesc(): String? {
        return preferences.getString(MINIPLAYERDESC, "")
    }

    fun setFirstLaunch(isFirst: Boolean) {
        val preferencesEditor = preferences.edit()
        preferencesEditor.putBoolean(FIRSTLAUCH, isFirst)
        preferencesEditor.apply()
    }

    fun firstLaunch(): Boolean {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunch(false) is called.
        return preferences.getBoolean(FIRSTLAUCH, true)
    }

    /**
     * Merges a played station into the stored recent list, newest first, capped at
     * maxStationListsLength entries.
     */
    fun setRecentPlayed(value: RadioStationModel) {
        var allRecentPlayed = arrayListOf<RadioStationModel>()
        allRecentPlayed.addAll(getRecentPlayed())

        if (allRecentPlayed.size <= 0) {
            allRecentPlayed.add(value)
        } else {
            var exist = false
            // A station already present, matched by id, keeps its stored data but takes the new
            // last_played; every entry with that id is updated.
            allRecentPlayed.forEach {
                if (it.id == value.id) {
                    it.last_played = value.last_played
                    exist = true
                }
            }
            if(!exist) allRecentPlayed.add(value)
        }
        // Ascending sort then reverse puts the most recently played first, so trimming from the
        // front keeps the newest.
        allRecentPlayed.sortBy { it.last_played }
        allRecentPlayed.reverse()
        // With the cap of 6, a seventh station yields 7 entries; the subList keeps indices 0 to 5
        // and drops the oldest. At exactly 6 entries the copy keeps the whole list.
        if(allRecentPlayed.size >= appSettings.maxStationListsLength){
            val trimmedRecentPlayed = arrayListOf<RadioStationModel>()
            trimmedRecentPlayed.addAll(allRecentPlayed.subList(0,appSettings.maxStationListsLength))
            allRecentPlayed.clear()
            allRecentPlayed.addAll(trimmedRecentPlayed)
        }

        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(RECENTSTATIONLIST, Gson().toJson(allRecentPlayed))
        preferencesEditor.apply()
    }

    fun getRecentPlayed(): ArrayList<RadioStationModel> {

        return Gson().fromJson(
                preferences.getString(RECENTSTATIONLIST, ""),
                object : TypeToken<ArrayList<RadioStationModel>>() {}.type
        ) ?: arrayListOf()
    }

}
