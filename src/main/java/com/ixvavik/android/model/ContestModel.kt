/*
 * Name and instructions of a station's contest, as the contest endpoint returns them.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class ContestModel(
    var name: String = "",
    var instructions: String = ""
) : Response()
