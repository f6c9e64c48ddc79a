// Stand-in for the AMR library's user agents (audio stream metadata reader, not served here):
// the User-Agent header sent when the stream is opened.
package com.vodyasov.amr

enum class UserAgent(val value: String) {
    WINDOWS_MEDIA_PLAYER("Windows-Media-Player/12.0.19041.1")
}
