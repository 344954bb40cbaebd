/*
 * Opens PlaylistDetailActivity with name and subid extras against the stub server and checks what
 * it lists, how it pages and how it plays. One named playlist lists a fixed column's songs in a
 * single page with load-more off, while other names load the column given by subid, 20 songs at a
 * time. Tapping a row plays that song and opens PlayerActivity. With no active network, an offline
 * panel shows; its retry button toasts while offline, ignores a tap that comes too soon after the
 * last one, and loads once the network is back.
 */
package com.zenveno.sdlkdgdg.search

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adapters.music.MusicListAdapter
import com.hbht.music.haiqu.R
import com.hbht.music.haiqu.StubServer
import com.hbht.music.haiqu.waitUntil
import com.musicapp.ui.search.player.MusicPlayer
import com.musicapp.ui.search.player.PlayerActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaylistDetailActivityTest {

    @Before
    fun startStub() = StubServer.start()

    private fun open(name: String, subid: String) = Robolectric.buildActivity(
        PlaylistDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlaylistDetailActivity::class.java)
            .putExtra("name", name).putExtra("subid", subid)
    ).setup().get()

    /**
     * Reads the adapter's backing list directly, so checks see rows as soon as the adapter holds
     * them.
     */
    private fun PlaylistDetailActivity.songs() = (findViewById<RecyclerView>(R.id.mft_baxbc_hxkzt).adapter as MusicListAdapter).data

    @Test
    fun namedPlaylistListsItsColumnAndTapPlays() {
        // 惊艳的旋律 is column 324821's eighth column after the banner: 8 songs in the stub's data.
        val activity = open("惊艳的旋律", "unused")
        assertEquals("惊艳的旋律", activity.findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp).text.toString())
        waitUntil { activity.songs().size == 8 }
        // In the stub's data, every song in that column has a name ending in 7.
        assertTrue(activity.songs().all { it.name!!.endsWith(" 7") })
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)
        waitUntil { refresh.state == RefreshState.None }
        // false means no load-more was started: this playlist arrives in one page and does not
        // page further.
        assertFalse(refresh.autoLoadMore())

        val list = activity.findViewById<RecyclerView>(R.id.mft_baxbc_hxkzt)
        // The shadow player must know the song's source before the tap, or preparing it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.songs()[0].url), ShadowMediaPlayer.MediaInfo(1000, 0))
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap marks the row as playing and makes that same object, by identity, MusicPlayer's
        // current song.
        assertTrue(activity.songs()[0].isPlaying && MusicPlayer.current === activity.songs()[0])
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<ImageView>(R.id.ftiz_ozgloe_jbzcpsj_udenuph).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherNameUsesSubidAndPages() {
        val activity = open("其他歌单", "400001")
        waitUntil { activity.songs().size == 20 }
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)
        waitUntil { refresh.state == RefreshState.None }
        // A load-more whose column request fails ends its spinner and leaves the page to the next one.
        StubServer.whileDown { assertTrue(refresh.autoLoadMore()); waitUntil { refresh.state == RefreshState.None } }
        assertTrue(refresh.autoLoadMore())
        waitUntil { activity.songs().size == 25 && refresh.state == RefreshState.None }
        assertEquals("热门BGM 25", activity.songs().last().name)
        // Five rows are fewer than a page of 20, so load-more is turned off.
        assertFalse(refresh.autoLoadMore())
    }

    @Test
    fun offlineShowsPanelAndRetryToastsOrLoads() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The real network info is kept so it can be restored after the offline part.
        val online = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        // Opened with no network, the activity shows the panel and hides the refresh layout before
        // any request is made.
        val activity = open("近期热门BGM", "")
        val panel = activity.findViewById<View>(R.id.ymq_ftcmq_xhucaa_jnibq)
        val retry = activity.findViewById<TextView>(R.id.czxpn_evnzz_udfkgpz_ynws)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pmkf_ogkq_arot).visibility)

        retry.performClick()
        assertEquals("请检查网络是否连接!", ShadowToast.getTextOfLatestToast())
        shadowOf(manager).setActiveNetworkInfo(online)
        // A second tap within the interval is ignored.
        retry.performClick()
        assertEquals(View.VISIBLE, panel.visibility)

        // Advancing the Robolectric clock two seconds moves past the retry interval, so this tap
        // is taken; now online, it hides the panel and loads the first 20 songs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        retry.performClick()
        assertEquals(View.GONE, panel.visibility)
        waitUntil { activity.songs().size == 20 }
    }
}
