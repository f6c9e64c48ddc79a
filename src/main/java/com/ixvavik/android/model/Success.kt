/*
 * A Response subtype carrying one success flag, false unless set.
 */
package com.ixvavik.android.model

import com.ixvavik.android.util.Response

data class Success(
    val success : Boolean = false
): Response()
