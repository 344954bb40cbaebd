/*
 * Drives the music player through the event bus. A PlayMusicEvent starts a song, and the Recorder
 * logs the playing flag of every PlayStateEvent. The test then opens PlayerActivity, pauses and
 * resumes with its toggle button, and lets the shadow media player run the song to its end.
 */
package com.musicapp.ui.search.player

import android.widget.Button
import android.widget.TextView
import com.hbht.music.haiqu.R
import com.hbht.music.haiqu.StubServer
import com.hbht.music.haiqu.waitUntil
import com.models.music.MusicListResponse
import com.models.music.PlayMusicEvent
import com.models.music.PlayStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    class Recorder {
        val states = mutableListOf<Boolean>()

        @Subscribe
        fun onEvent(event: PlayStateEvent) {
            states += event.isPlaying
        }
    }

    private val recorder = Recorder().also { EventBus.getDefault().register(it) }

    @After
    fun unregister() = EventBus.getDefault().unregister(recorder)

    @Test
    fun playsPostedSongPausesResumesAndEnds() {
        val song = MusicListResponse.Data("500001", "热门BGM 01", "林晓", "${StubServer.BASE}/music/audio/500001.wav")
        // ShadowMediaPlayer must know the media info for a data source before it can prepare it; a
        // 1000 ms duration with no preparation delay lets the song end well within waitUntil's ten
        // seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.url), ShadowMediaPlayer.MediaInfo(1000, 0))
        EventBus.getDefault().post(PlayMusicEvent(song, false, listOf(song)))
        waitUntil { recorder.states == listOf(true) }

        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val toggle = player.findViewById<Button>(R.id.player_toggle)
        assertEquals("热门BGM 01", player.findViewById<TextView>(R.id.player_name).text.toString())
        assertEquals("暂停", toggle.text.toString())

        toggle.performClick()
        assertEquals(listOf(true, false), recorder.states)
        assertEquals("播放", toggle.text.toString())
        toggle.performClick()
        assertEquals("暂停", toggle.text.toString())

        // After the resume, the song plays out its 1000 ms and posts a final false, so the list
        // records play, pause, resume and completion.
        waitUntil { recorder.states == listOf(true, false, true, false) }
        assertEquals("播放", toggle.text.toString())
    }
}
