/*
 * Response subclass carrying a mutable list of favourite integers, empty by default.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

import java.util.ArrayList

data class FavouritesModel(
        var favourites: ArrayList<Int> = arrayListOf()
): Response()
