/*
 * Drives SearchActivity against the stub server. A word in the search field is sent with the
 * keyboard's search action, and results fill the list 20 at a time through the
 * SmartRefreshLayout's load-more and refresh. A tapped row plays through MusicPlayer and opens
 * PlayerActivity. A PlayStateEvent posted on the event bus clears the playing marks, an empty word
 * shows a toast, and a word with no match shows the empty layout.
 */
package com.zenveno.sdlkdgdg.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adapters.music.MusicListAdapter
import com.hbht.music.haiqu.R
import com.hbht.music.haiqu.StubServer
import com.hbht.music.haiqu.waitUntil
import com.models.music.PlayStateEvent
import com.musicapp.ui.search.player.MusicPlayer
import com.musicapp.ui.search.player.PlayerActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    private val activity by lazy { Robolectric.buildActivity(SearchActivity::class.java).setup().get() }
    /**
     * These getters look the views up on each use, after the lazy activity exists.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.search_list)
    private val refresh get() = activity.findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)

    @Before
    fun startStub() = StubServer.start()

    private fun search(word: String) {
        activity.findViewById<EditText>(R.id.search_edit).setText(word)
        activity.findViewById<EditText>(R.id.search_edit).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Waits for any running refresh or load to end, starts the action and checks that it began,
     * then waits until the list holds count rows and the layout is idle again.
     */
    private fun rowsAfter(action: () -> Boolean, count: Int) {
        waitUntil { refresh.state == RefreshState.None }
        assertTrue(action())
        waitUntil { list.adapter!!.itemCount == count && refresh.state == RefreshState.None }
    }

    @Test
    fun searchPagesAndTapPlaysTheSong() {
        search("BGM")
        waitUntil { list.adapter!!.itemCount == 20 }
        // A failed load-more leaves the page to the next one.
        StubServer.whileDown { rowsAfter({ refresh.autoLoadMore() }, 20) }
        rowsAfter({ refresh.autoLoadMore() }, 25)
        // The second page held 5 songs, fewer than 20: load-more is off.
        assertFalse(refresh.autoLoadMore())
        // Searching again starts from page 0.
        search("BGM")
        waitUntil { list.adapter!!.itemCount == 20 }
        // A pull refresh also reloads page 0, leaving 20 rows.
        rowsAfter({ refresh.autoRefresh() }, 20)

        val adapter = list.adapter as MusicListAdapter
        val song = adapter.data[2]
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.url), ShadowMediaPlayer.MediaInfo(1000, 0))
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Only the tapped row is marked as playing.
        assertEquals(listOf(2), adapter.data.indices.filter { adapter.data[it].isPlaying })
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // MusicPlayer may report playback only after the tap returns, so the test waits for the
        // playing state and the current song.
        waitUntil { MusicPlayer.isPlaying && MusicPlayer.current === song }

        // A not-playing state event for the current song clears every row's playing mark.
        EventBus.getDefault().post(PlayStateEvent(song, false))
        assertTrue(adapter.data.none { it.isPlaying })

        activity.findViewById<TextView>(R.id.search_cancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyFieldToastsAndNoMatchShowsEmptyLayout() {
        search("")
        assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast())

        search("no-such-song")
        waitUntil { activity.findViewById<View>(R.id.search_empty_layout).visibility == View.VISIBLE }
        // With no match, the refresh layout is hidden and the empty layout is shown in its place.
        assertEquals(View.GONE, refresh.visibility)
    }
}
