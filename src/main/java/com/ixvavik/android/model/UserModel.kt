/*
 * A user's profile, returned by updateUser and nested in each comment; being Java Serializable, it
 * can travel in an Intent or Bundle.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class UserModel(
    var id: Int = 0,
    var name: String = "",
    var email: String = "",
    var phone: String? = null,
    var country: String? = null,
    var is_social: Boolean = false,
    var facebook_id: String? = null,
    var google_id: String? = null
) : Response(), java.io.Serializable
