/*
 * Gives each playable kind a fixed integer code: STATION is 1 and EPISODE is 2.
 */
package com.ixvavik.android.util

enum class MusicType(val type: Int) {
    STATION(1),
    EPISODE(2)
}
