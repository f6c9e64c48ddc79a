// Stand-in for Google's GoogleAuthUtil (Play services are not rebuilt here): hands out an
// opaque token made from the e-mail; no Google server signed it, so a real backend refuses it.
package com.google.android.gms.auth

import android.content.Context
import java.util.Base64

object GoogleAuthUtil {

    fun getToken(context: Context, email: String, scope: String): String =
        "standin-google-token." +
            Base64.getUrlEncoder().withoutPadding().encodeToString(email.toByteArray(Charsets.UTF_8))
}
