/*
 * Binds each song row: convert writes the name and singer and hides the playing mark unless the
 * item's isPlaying is set. A tap on a row calls Linstener.onPlay with the row's position and item;
 * when setButtonListener has not been called, taps do nothing.
 */
package com.adapters.music

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hbht.music.haiqu.R
import com.models.music.MusicListResponse

/**
 * A song list: each row shows the name, the singer and, while the song plays, the playing mark.
 */
class MusicListAdapter(context: Context) :
    BaseQuickAdapter<MusicListResponse.Data, BaseViewHolder>(R.layout.item_music) {

    private var listener: Linstener? = null

    interface Linstener {
        fun onPlay(position: Int, bean: MusicListResponse.Data, isGoPlaying: Boolean)
    }

    init {
        setOnItemClickListener { _, _, position ->
            val bean = getItem(position)
            // The flag passed is the opposite of the row's current state: a playing row gives
            // false and any other row gives true. The adapter leaves isPlaying unchanged; whoever
            // handles onPlay must update it.
            listener?.onPlay(position, bean, !bean.isPlaying)
        }
    }

    fun setButtonListener(listener: Linstener) {
        this.listener = listener
    }

    override fun convert(holder: BaseViewHolder, item: MusicListResponse.Data) {
        holder.setText(R.id.item_music_name, item.name)
            .setText(R.id.item_music_singer, item.singer)
            .setGone(R.id.item_music_playing, !item.isPlaying)
    }
}
