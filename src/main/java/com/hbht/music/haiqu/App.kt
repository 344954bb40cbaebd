package com.hbht.music.haiqu

import android.app.Application
import com.musicapp.ui.search.player.MusicPlayer
import com.umeng.crash.UCrash
import com.utility.common.ChannelPrefs
import org.greenrobot.eventbus.EventBus

/**
 * Starts what the screens need: ChannelPrefs' storage, the music player on EventBus and the crash
 * reporter.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ChannelPrefs.init(this)
        // The player is one object for the whole process; it is registered once.
        if (!EventBus.getDefault().isRegistered(MusicPlayer)) {
            EventBus.getDefault().register(MusicPlayer)
        }
        UCrash.getInstance().init(
            this,
            getString(R.string.crash_app_key),
            getString(R.string.crash_channel),
            getString(R.string.crash_upload_url)
        )
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
