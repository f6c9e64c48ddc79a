/*
 * Pairs an optional user and token, extending Response and implementing Serializable.
 */
package com.ixvavik.android.model.auth

import com.ixvavik.android.model.UserModel
import com.ixvavik.android.util.Response
import java.io.Serializable

data class SignModel(

    var user: UserModel? = null,
    val token: String? = null
) : Response(), Serializable
