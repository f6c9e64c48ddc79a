/*
 * Plays either internet radio streams or downloaded episode files through one lazily created
 * ExoPlayer, shows a media notification that keeps the service in the foreground, and reports
 * events back to the caller. A client starts the service with a PendingIntent and an optional last
 * station or episode; onStartCommand builds the player and the notification, and the setDataSource
 * overloads prepare media and record its kind in type. Every report goes through pendingResult
 * with result code 200 and an "action" extra naming the event, with any payload stored under that
 * same constant. type selects the branch taken in pause, stop, notification text and player-state
 * handling.
 */
package com.ixvavik.android.services.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.Util
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.EpisodeModel
import com.ixvavik.android.model.RadioStationModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.util.Constants
import com.ixvavik.android.util.MusicType
import com.vodyasov.amr.AudiostreamMetadataManager
import com.vodyasov.amr.OnNewMetadataListener
import com.vodyasov.amr.UserAgent
import java.io.File

/**
 * Acts as PlayerControls for bound clients, as the stream-title listener for the metadata manager
 * and as the ExoPlayer event listener, so all three feed the same state fields.
 */
class PlayerService : Service(), PlayerControls, OnNewMetadataListener, Player.EventListener {
    /**
     * Null until configStation or configEpisode builds it; the setDataSource overloads use this
     * null check to decide between preparing and building.
     */
    private var mediaPlayer: SimpleExoPlayer? = null
    private val mBinder = LocalBinder()
    /**
     * Taken from the "pendingIntent" extra of each start command; while it is null, every report
     * is skipped.
     */
    private var pendingResult: PendingIntent? = null
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var lastStation: RadioStationModel? = null
    private var lastEpisode: EpisodeModel? = null

    /**
     * Latest non-null title from the radio stream, shown as the notification title for stations.
     */
    private var lastStreamTitle: String = ""
    private var lastEpisodeTitle: String = ""
    /**
     * Holds MusicType.STATION.type or MusicType.EPISODE.type once a data source is set; it stays 0
     * before that, which makes the notification fall back to the app name.
     */
    private var type: Int = 0

    /**
     * Service-side flag, separate from the player's own state, used by the station branch of
     * onPlayerStateChanged to detect an outside pause.
     */
    private var playing: Boolean = false

    /**
     * The one-second episode progress loop, kept so it can be removed before a new one is posted
     * and on destroy.
     */
    private var runnable: Runnable? = null
    private val handler = Handler(IxvavikApp.instance.mainLooper)

    override fun onNewStreamTitle(stringUri: String?, streamTitle: String?) {
        // A null title leaves the previous one in place, but the report below is still sent with
        // the null value.
        streamTitle?.let {
            lastStreamTitle = streamTitle
        }
        pendingResult?.send(
            this,
            200,
            Intent().apply {
                putExtra("action", NEW_METADATA_TITLE)
                putExtra(NEW_METADATA_TITLE, streamTitle)
            })
    }

    /**
     * Header metadata is ignored; only stream titles are used.
     */
    override fun onNewHeaders(
        stringUri: String?,
        name: MutableList<String>?,
        desc: MutableList<String>?,
        br: MutableList<String>?,
        genre: MutableList<String>?,
        info: MutableList<String>?
    ) {

    }

    override fun onBind(intent: Intent): IBinder = mBinder

    /**
     * Gives in-process clients the service instance so they can call its controls directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    /**
     * Builds the player only on first use; the nested setDataSource call then finds mediaPlayer
     * non-null and prepares the stream without starting it.
     */
    private fun configStation(station: RadioStationModel) {
        try {
            if (mediaPlayer == null) {
                val player = SimpleExoPlayer.Builder(this@PlayerService).build()
                mediaPlayer = player
                player.addListener(this@PlayerService)
                playerNotificationManager?.setPlayer(player)
                setDataSource(station, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun configEpisode(path: String?, lastEpisode: EpisodeModel) {
        try {
            if (mediaPlayer == null) {
                val player = SimpleExoPlayer.Builder(this).build()
                mediaPlayer = player
                player.addListener(this@PlayerService)
                playerNotificationManager?.setPlayer(player)
                // Only the last path segment of the episode URL is kept, so "a/b/ep1.mp3" maps to
                // ep1.mp3 in the app's files directory.
                val cutFilename = lastEpisode.file_url.split("/").last()
                val dirFiles = IxvavikApp.instance.applicationContext.filesDir
                val file = File(dirFiles, cutFilename)
                // The path argument only gates this call; the file played is always the one
                // derived from file_url.
                path?.let { setDataSource(Uri.fromFile(file).toString(), lastEpisode, false) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateProgress(position: Long) {
        pendingResult?.send(
            this,
            200,
            Intent().apply {
                putExtra("action", ACTION_UPDATE_PROGRESS)
                putExtra(ACTION_UPDATE_PROGRESS, position)
            })
    }

    private fun updateDuration(position: Long) {
        pendingResult?.send(
            this,
            200,
            Intent().apply {
                putExtra("action", ACTION_UPDATE_DURATION)
                putExtra(ACTION_UPDATE_DURATION, position)
            })
    }

    override fun playMusic(currentPosition: Long) {
        // Duration and progress are reported before seeking, so the caller's UI has both values
        // when the play event arrives.
        playing = true
        mediaPlayer?.apply {
            updateDuration(duration)
            updateProgress(currentPosition)
        }
        mediaPlayer?.playWhenReady = true
        mediaPlayer?.seekTo(currentPosition)
        pendingResult?.send(
            this,
            200,
            Intent().apply {
                putExtra("action", ACTION_PLAY_SERVICE)
            })
    }

    override fun pauseMusic() {
        playing = false
        mediaPlayer?.playWhenReady = false
        pendingResult?.send(
            this,
            200,
            Intent().apply {
                putExtra("action", ACTION_PAUSE_SERVICE)
                // Episodes report where they paused and their total length so the caller can
                // resume later; stations send no position.
                if (this@PlayerService.type == MusicType.EPISODE.type) {
                    val seekPosition = mediaPlayer?.currentPosition ?: 0L
                    val duration = mediaPlayer?.contentDuration ?: 0L
                    putExtra(ACTION_PAUSE_SERVICE, seekPosition)
                    putExtra(ACTION_PAUSE_SERVICE_DURATION, duration)
                }
            })
        // A paused stream is not kept buffering; stopMusic re-prepares the station so the next
        // play starts from the live stream.
        if (type == MusicType.STATION.type) stopMusic()
    }

    private fun stopMusic() {
        // Stopping also halts title polling; for stations, setDataSource then restarts both
        // preparation and polling without playing.
        mediaPlayer?.stop()
        AudiostreamMetadataManager.getInstance().stop()
        if (type == MusicType.STATION.type) {
            lastStation?.let { setDataSource(it, false) }
        }
    }

    override fun previousMusic() {
        mediaPlayer?.apply {
            // Jumps back 15000 ms, which is 15 seconds, from the current position; nextMusic below
            // is the forward counterpart.
            seekTo(currentPosition - 15000)
        }
    }

    override fun nextMusic() {
        mediaPlayer?.apply {
            seekTo(currentPosition + 15000)
        }
    }

    override fun setDataSource(radioStationModel: RadioStationModel, play: Boolean) {
        var path = radioStationModel.stream.toString()
        type = MusicType.STATION.type
        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory: DefaultDataSourceFactory =
            DefaultDataSourceFactory(
                IxvavikApp.instance,
                Util.getUserAgent(IxvavikApp.instance, "yourApplicationName")
            )
        val source =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(path))
        // prepare returns Unit, so the elvis branch runs only when mediaPlayer is null, and
        // configStation then builds the player and re-enters this method.
        mediaPlayer?.prepare(source) ?: configStation(radioStationModel)
        // play is false on the nested call from configStation, so that path only prepares.
        if (play) playMusic(currentPosition = 0)
        // Polls the same stream URL for titles, which arrive through onNewStreamTitle.
        AudiostreamMetadataManager.getInstance().setUri(path)
            .setOnNewMetadataListener(this@PlayerService)
            .setUserAgent(UserAgent.WINDOWS_MEDIA_PLAYER)
            .start()

        lastStation = radioStationModel
    }

    override fun setDataSource(file: String, episodeModel: EpisodeModel, play: Boolean) {
        type = MusicType.EPISODE.type
        // The file source is opened once to resolve its uri, which is used to build the media
        // item, and then closed again; the factory hands out that same instance to the player.
        val dataSpec = DataSpec(Uri.parse(file))
        val fileDataSource = FileDataSource()
        try {
            fileDataSource.open(dataSpec)
        } catch (e: FileDataSource.FileDataSourceException) {
            e.printStackTrace()
        }
        val factory: DataSource.Factory = DataSource.Factory { fileDataSource }
        val audioSource: MediaSource =
            ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(fileDataSource.uri!!))
        fileDataSource.close()
        // Uses the same prepare-or-build choice as for stations; configEpisode re-derives the file
        // from file_url rather than using the file argument.
        mediaPlayer?.prepare(audioSource) ?: configEpisode(episodeModel.file_url, episodeModel)
        // Episodes resume from their stored position instead of from zero.
        if (play) playMusic(currentPosition = episodeModel.current_position)
        lastEpisode = episodeModel
        lastEpisodeTitle = episodeModel.name
    }

    fun isPlaying(): Boolean? {
        return playing
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Replaced on each start command, so reports go to whichever caller started the service
        // last.
        pendingResult = intent.getParcelableExtra("pendingIntent")
        intent.getSerializableExtra(Constants.LASTSTATION)?.let {
            lastStation = it as RadioStationModel
        }
        intent.getSerializableExtra(Constants.LASTEPISODE)?.let {
            lastEpisode = it as EpisodeModel
        }
        // Both calls can run; whichever configures first creates the player, and the second finds
        // it non-null and does nothing.
        lastStation?.let { configStation(it) }
        lastEpisode?.let { configEpisode(it.file_url, it) }
        // Detaches any earlier notification manager before a new one replaces it.
        playerNotificationManager?.setPlayer(null)
        playerNotificationManager =
            PlayerNotificationManager.createWithNotificationChannel(
                this,
                Constants.PLAYBACK_CHANNEL_ID,
                R.string.app_name,
                Constants.PLAYBACK_NOTIFICATION_ID,
                object : PlayerNotificationManager.MediaDescriptionAdapter {
                    // Stations show the latest stream title, and episodes show their name.
                    override fun getCurrentContentTitle(player: Player): String {
                        return when (type) {
                            MusicType.STATION.type -> lastStreamTitle
                            MusicType.EPISODE.type -> lastEpisodeTitle
                            else -> getString(R.string.app_name)
                        }
                    }

                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        val intent = Intent(IxvavikApp.instance, MainActivity::class.java)
                        return PendingIntent.getActivity(
                            IxvavikApp.instance,
                            0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    }

                    override fun getCurrentContentText(player: Player): String? {
                        return when (type) {
                            MusicType.STATION.type -> lastStation?.description.toString()
                            MusicType.EPISODE.type -> lastEpisode?.description.toString()
                            else -> getString(R.string.app_name)
                        }
                    }

                    // The launcher icon is decoded and returned synchronously, so the callback is
                    // never used.
                    override fun getCurrentLargeIcon(
                        player: Player,
                        callback: PlayerNotificationManager.BitmapCallback
                    ): Bitmap? {
                        return BitmapFactory.decodeResource(
                            IxvavikApp.instance.resources,
                            R.mipmap.ic_launcher
                        )
                    }
                },
                object : PlayerNotificationManager.NotificationListener {
                    override fun onNotificationPosted(
                        notificationId: Int,
                        notification: Notification,
                        ongoing: Boolean
                    ) {
                        // Each posted notification promotes the service to the foreground so
                        // playback continues in the background.
                        startForeground(notificationId, notification)
                    }

                    override fun onNotificationCancelled(
                        notificationId: Int,
                        dismissedByUser: Boolean
                    ) {
                        // Removing the notification ends the service, which then reaches
                        // onDestroy.
                        this@PlayerService.stopSelf()
                    }
                })
        playerNotificationManager?.setPlayer(mediaPlayer)
        playerNotificationManager?.setColorized(true)
        playerNotificationManager?.setColor(
            ContextCompat.getColor(
                IxvavikApp.instance,
                R.color.navy
            )
        )
        playerNotificationManager?.setUseChronometer(false)
        playerNotificationManager?.setUseNavigationActions(false)
        // The system does not recreate the service after killing it; a client must start it again.
        return START_NOT_STICKY
    }

    /**
     * Removing the progress callback first stops the loop from reaching a released player;
     * exceptions during teardown are only logged.
     */
    override fun onDestroy() {
        try {
            runnable?.let { handler.removeCallbacks(it) }
            AudiostreamMetadataManager.getInstance().stop()
            playerNotificationManager?.setPlayer(null)
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        if (type == MusicType.EPISODE.type) {
            // Any earlier loop is removed first, so each state change leaves exactly one loop; it
            // reports the position every 1000 ms and re-posts itself until removed.
            runnable?.let { handler.removeCallbacks(it) }
            runnable = Runnable {
                mediaPlayer?.apply {
                    updateProgress(currentPosition)
                }
                handler.postDelayed(runnable!!, 1000)
            }
            handler.postDelayed(runnable!!, 1000)
            when (playbackState) {
                Player.STATE_READY -> {
                    mediaPlayer?.apply {
                        updateDuration(duration)
                    }
                }
                Player.STATE_ENDED -> {
                    // At the end, the loop stops, seekTo(0) rewinds to the start, and pauseMusic
                    // reports the position and duration to the caller.
                    handler.removeCallbacks(runnable!!)
                    seekTo(0)
                    pauseMusic()
                }
            }
        } else if (type == MusicType.STATION.type) {
            // A stream that is ready and set to play is marked as playing.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                playing = true
            } else {
                // playWhenReady turning false while the flag is set means the pause came from
                // outside, such as the notification; pauseMusic clears the flag first, so the stop
                // it triggers does not call it again.
                if (!playWhenReady && isPlaying() == true) {
                    pauseMusic()
                }
            }
        }
    }

    /**
     * progress is a percentage of the duration: with a duration of 200000 ms and progress 25, the
     * player seeks to 50000 ms.
     */
    fun seekTo(progress: Int) {
        mediaPlayer?.let {
            it.seekTo(it.duration * progress / 100)
        }
    }

    companion object {
        /**
         * These strings serve both as "action" values and as the extra keys for each event's
         * payload.
         */
        const val ACTION_PLAY_SERVICE = "action_play"
        const val ACTION_PAUSE_SERVICE = "action_pause"
        const val ACTION_PAUSE_SERVICE_DURATION = "action_pause_duration"

        const val NEW_METADATA_TITLE="action_metada_title"

        const val ACTION_UPDATE_PROGRESS = "update_progress"
        const val ACTION_UPDATE_DURATION = "update_duration"
    }
}
