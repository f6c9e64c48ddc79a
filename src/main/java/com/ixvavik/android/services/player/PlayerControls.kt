/*
 * Declares player operations: pause, resume from a position, load an episode file or radio station
 * and optionally start it, and skip tracks.
 */
package com.ixvavik.android.services.player

import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.RadioStationModel

interface PlayerControls {

    fun pauseMusic()
    fun playMusic(currentPosition: Long)
    fun setDataSource(file: String, episodeModel: EpisodeModel, play: Boolean)
    fun setDataSource(radioStationModel: RadioStationModel, play: Boolean)
    fun nextMusic()
    fun previousMusic()
}
