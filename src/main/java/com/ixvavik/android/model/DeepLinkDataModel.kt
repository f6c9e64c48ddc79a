/*
 * Pairs a deep-link value with an extra value; either one may be null.
 */
package com.ixvavik.android.model

data class DeepLinkDataModel(
    val deepLinkValue: String?,
    val deepExtraValue: String?
)
