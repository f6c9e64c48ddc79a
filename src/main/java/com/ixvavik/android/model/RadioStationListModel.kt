/*
 * Wraps a list of radio stations as a Response, empty by default.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class RadioStationListModel(
    var radioList: ArrayList<RadioStationModel> = arrayListOf()
) : Response()
