/*
 * Holds an observable, mutable list of integer favourites for this view model's observers.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FavsViewModel : ViewModel() {

    var favsList: MutableLiveData<ArrayList<Int>> = MutableLiveData()

}
