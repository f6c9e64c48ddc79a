/*
 * Keeps deep-link data and a started flag in a view model, with a call that clears the data.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.DeepLinkDataModel

class CommonViewModel : ViewModel() {

    var deepLinkData: MutableLiveData<DeepLinkDataModel> = MutableLiveData()
    var deepLinkInitiated = false

    fun clearDeepLinkData() {
        // Setting value must happen on the main thread, and observers then receive null, so they
        // must handle it.
        deepLinkData.value = null
    }

}
