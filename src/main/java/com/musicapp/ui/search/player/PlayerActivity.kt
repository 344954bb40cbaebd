/*
 * Player screen showing MusicPlayer's current song and a toggle button labelled pause while it
 * plays and play otherwise. The button calls MusicPlayer.toggle, which posts a PlayStateEvent. The
 * activity is registered on EventBus from initView until onDestroy and redraws on the main thread
 * after each such event.
 */
package com.musicapp.ui.search.player

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.hbht.music.haiqu.R
import com.models.music.PlayStateEvent
import com.musicapp.ui.base.BaseActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the current song with a play / pause control.
 */
class PlayerActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_player
    }

    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        findViewById<Button>(R.id.player_toggle).setOnClickListener {
            MusicPlayer.toggle()
        }
    }

    override fun initData() {
        showSong()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: PlayStateEvent) {
        // The event's own fields are not read; the screen redraws from MusicPlayer's state.
        showSong()
    }

    private fun showSong() {
        // With no current song, the views keep the texts from the layout.
        val song = MusicPlayer.current ?: return
        findViewById<TextView>(R.id.player_name).text = song.name
        findViewById<TextView>(R.id.player_singer).text = song.singer
        findViewById<Button>(R.id.player_toggle).setText(if (MusicPlayer.isPlaying) R.string.pause else R.string.play)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
