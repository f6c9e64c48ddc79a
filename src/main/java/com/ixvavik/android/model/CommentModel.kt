/*
 * A single comment: its author, its date as text, and its text.
 */
package com.ixvavik.android.model

data class CommentModel(
    var user: UserModel = UserModel(),
    var date: String = "",
    var comment: String = ""
)
