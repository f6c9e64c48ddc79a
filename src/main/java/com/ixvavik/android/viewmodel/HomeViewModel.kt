/*
 * Gives access to station lists and to reading and saving favourites by passing each call to one
 * HomeRepository instance.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.FavouritesModel
import com.ixvavik.android.model.RadioStationListModel
import com.ixvavik.android.model.Success
import com.ixvavik.android.repository.HomeRepository

class HomeViewModel : ViewModel() {

    /**
     * Created along with the view model, so every call below uses this same repository.
     */
    private val homeRepository = HomeRepository()

    fun getStations(): LiveData<RadioStationListModel> = homeRepository.getStations()
    fun getFavs(): LiveData<FavouritesModel> = homeRepository.getFavs()
    /**
     * The map goes to the repository as is, and the returned LiveData reports the outcome as a
     * Success.
     */
    fun setFavs(favs: Map<String, String>): LiveData<Success> = homeRepository.setFavs(favs)

}
