/*
 * Holds fixed limits and builds the string maps sent as request fields for registration, login,
 * user lookup and updates, favourites and comments. Each builder makes a fresh HashMap, always
 * adds its required fields and adds each nullable field only when it is non-null, so absent values
 * are left out instead of being sent as empty.
 */
package com.ixvavik.android.util

import java.util.ArrayList
import java.util.HashMap

class AppSettings {

    /**
     * Caps the recent-stations list kept by AccountManager.setRecentPlayed.
     */
    val maxStationListsLength = 6

    val MIN_PASS_LENGTH = 6

    fun buildRegisterRequest( email: String, password: String?, facebook_id: String?, google_id: String?, name: String, phone: String?, country: String ): Map<String, String> {
        val newFields = HashMap<String, String>()

        newFields.put("email", email)
        newFields.put("name", name)
        newFields.put("country", country)

        if (password != null) newFields.put("password", password)

        if (facebook_id != null) newFields.put("facebook_id", facebook_id)
        if (google_id != null) newFields.put("google_id", google_id)

        if (phone != null) newFields.put("phone", phone)

        return newFields
    }

    fun buildEmailLoginRequest(email: String?, password: String?): Map<String, String> {

        val newFields = HashMap<String, String>()
        // With both arguments null the map is empty.
        email?.let { newFields.put("email", email) }
        password?.let { newFields.put("password", password) }


        return newFields
    }

    fun buildSocialLoginRequest( facebook_token: String?, google_token: String?): Map<String, String> {

        val newFields = HashMap<String, String>()
        // Either token, both or neither may end up in the map, depending on which arguments are
        // non-null.
        facebook_token?.let { newFields.put("facebook_token", facebook_token) }
        google_token?.let { newFields.put("google_token", google_token) }

        return newFields
    }

    fun buildCheckUser(email: String): Map<String, String> {

        val newFields = HashMap<String, String>()
        newFields.put("email", email)

        return newFields
    }

    fun buildUpdateUser(name: String, password: String?, phone: String?, country: String?): Map<String, String> {

        val newFields = HashMap<String, String>()

        newFields.put("name", name)

        password?.let { newFields.put("password", password) }

        phone?.let { newFields.put("phone", phone) }

        country?.let { newFields.put("country", country) }

        return newFields
    }

    /**
     * Favourites are sent as one comma-joined string: [3, 7, 12] becomes "3,7,12" after the
     * trailing comma is dropped, and an empty list becomes the literal "[]".
     */
    fun buildUpdateFav(favs: ArrayList<Int>): Map<String, String> {

        val newFields = HashMap<String, String>()
        var favstring = ""
        for (fav in favs)
            favstring += "$fav,"

        favstring = if (favstring.isNotEmpty()) {
            favstring.dropLast(1)
        }else "[]"

        newFields.put("favourites", favstring)
        return newFields
    }

    fun buildPostCommentRequest(comment: String): Map<String, String> {

        val newFields = HashMap<String, String>()
        newFields.put("comment", comment)

        return newFields
    }
}
