// Stand-in for Anko's sdk27 view listeners (Anko is not served here): plain click and
// long-click listeners, without coroutines; the handler receives the clicked View.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun View.onLongClick(handler: (v: View?) -> Unit) {
    setOnLongClickListener { v ->
        handler(v)
        false
    }
}
