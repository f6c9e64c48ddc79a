// Stand-in for the AMR library's listener (audio stream metadata reader, not served here):
// receives a stream's ICY headers and each new stream title.
package com.vodyasov.amr

interface OnNewMetadataListener {
    fun onNewHeaders(
        stringUri: String?,
        name: MutableList<String>?,
        desc: MutableList<String>?,
        br: MutableList<String>?,
        genre: MutableList<String>?,
        info: MutableList<String>?
    )

    fun onNewStreamTitle(stringUri: String?, streamTitle: String?)
}
