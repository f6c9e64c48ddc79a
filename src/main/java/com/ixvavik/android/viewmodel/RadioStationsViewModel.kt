/*
 * Holds shared radio playback state as LiveData and builds derived station lists.
 * prepareOtherLists fills the featured and most-played lists from a single station list.
 * stationPlayed and isActiveContest pass straight through to HomeRepository. addToRecentPlayed
 * stores a station through AccountManager and then republishes the recent list.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.model.ContestModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.repository.HomeRepository
import com.ixvavik.android.util.AccountManager

class RadioStationsViewModel : ViewModel() {

    var radioStationsList: MutableLiveData<ArrayList<RadioStationModel>> = MutableLiveData()
    var recentStationsPlayed: MutableLiveData<ArrayList<RadioStationModel>> = MutableLiveData()
    /**
     * Both derived lists are only ever appended to, so each call to prepareOtherLists adds another
     * copy of the qualifying stations.
     */
    var featuredStationsList: ArrayList<RadioStationModel> = arrayListOf()
    var mostPopularStationsList: ArrayList<RadioStationModel> = arrayListOf()
    var playingStation = MutableLiveData<RadioStationModel>()
    var playingSong = MutableLiveData<String>()
    var playingSongProgress = MutableLiveData<Long>()
    var playingSongDuration = MutableLiveData<Long>()
    var currentContest = MutableLiveData<ContestModel>()
    val accountManager = AccountManager(IxvavikApp.instance)
    private val homeRepository = HomeRepository()

    //play times of stations
    fun stationPlayed(stationId: Int): LiveData<Success> {

        return homeRepository.stationPlayed(stationId)
    }

    fun prepareOtherLists(radioList: ArrayList<RadioStationModel>) {

        setFeaturedList(radioList)
        setMostPopularList(radioList)
    }

    private fun setFeaturedList(radioList: ArrayList<RadioStationModel>) {

        for (model in radioList) {

            // featured is nullable, and a null value counts as not featured.
            if (model.featured == true) {

                featuredStationsList.add(model)
            }
        }
    }

    // Most played stations first
    private fun setMostPopularList(radioList: ArrayList<RadioStationModel>) {

        mostPopularStationsList.addAll(radioList)

        // If any station has a null times_played, the !! throws inside the comparator. The
        // exception is only printed, and the list is still reversed even though the sort did not
        // complete.
        try {

            mostPopularStationsList.sortWith { radioStationModel: RadioStationModel, radioStationModel1: RadioStationModel ->

                radioStationModel.times_played!!.compareTo(radioStationModel1.times_played!!)
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }

        // Reversing the ascending sort puts the highest play counts first. For example, 5, 12, 3
        // sorts to 3, 5, 12 and becomes 12, 5, 3. Because the sort is stable, stations with equal
        // counts end up in reverse input order.
        mostPopularStationsList.reverse()
    }

    fun isActiveContest(station_id: Int): MutableLiveData<ContestModel> {

        return homeRepository.isActiveContest(station_id)
    }

    fun addToRecentPlayed(radioStation: RadioStationModel) {

        // Integer division stores epoch seconds, so 12_345_678 ms becomes 12_345.
        radioStation.last_played = System.currentTimeMillis() / 1000
        accountManager.setRecentPlayed(radioStation)
        // postValue lets this run on any thread. Observers receive whatever list AccountManager
        // returns after the station is stored.
        recentStationsPlayed.postValue(accountManager.getRecentPlayed())
    }
}
