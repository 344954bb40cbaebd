package com.musicapp.ui.search.player

import android.media.MediaPlayer
import com.models.music.MusicListResponse
import com.models.music.PlayMusicEvent
import com.models.music.PlayStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Plays the song of each PlayMusicEvent and posts a PlayStateEvent when it starts, pauses or ends.
 * App registers it on EventBus.
 */
object MusicPlayer {

    private var mediaPlayer: MediaPlayer? = null

    var current: MusicListResponse.Data? = null
        private set

    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayMusicEvent) {
        val song = event.music
        mediaPlayer?.release()
        current = song
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener {
                it.start()
                EventBus.getDefault().post(PlayStateEvent(song, true))
            }
            setOnCompletionListener {
                EventBus.getDefault().post(PlayStateEvent(song, false))
            }
            setDataSource(song.url)
            prepareAsync()
        }
    }

    /**
     * Pauses the current song while it plays, and resumes it otherwise.
     */
    fun toggle() {
        val player = mediaPlayer ?: return
        val song = current ?: return
        if (player.isPlaying) {
            player.pause()
            EventBus.getDefault().post(PlayStateEvent(song, false))
        } else {
            player.start()
            EventBus.getDefault().post(PlayStateEvent(song, true))
        }
    }
}
