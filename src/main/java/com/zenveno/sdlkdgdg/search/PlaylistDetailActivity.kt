/*
 * Shows one playlist's songs in a paged, pull-to-refresh list and hands playback to a player
 * screen. Loading is two chained coroutine requests: getData fetches the column list, picks the
 * column whose position matches the playlist name from the intent and stores its id in subId, then
 * getDataList fetches a page of songs for that id, using the shared from counter as the page
 * index. Both requests end the refresh layout's spinner and roll from back when a load-more fails.
 * Playing state is kept on the list items and resynced from EventBus PlayStateEvent posts, so the
 * activity registers in initView and unregisters in onDestroy.
 */
package com.zenveno.sdlkdgdg.search

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.network.api.AgreementServiceFactory
import com.app.ext.loadNative
import com.hbht.music.haiqu.R
import com.musicapp.ui.base.BaseActivity
import com.musicapp.ui.search.player.PlayerActivity
import com.adapters.music.MusicListAdapter
import com.models.music.ColumnSubResponse
import com.models.music.MusicListResponse
import com.models.music.PlayMusicEvent
import com.models.music.PlayStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.utility.common.ChannelPrefs
import com.utility.common.ClickUtils
import com.utility.common.StatusBarHelper
import com.utility.common.isInternetAvailable
import java.util.HashMap
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class PlaylistDetailActivity : BaseActivity() {
    /**
     * Starts as the "subid" intent extra; getData overwrites it only when name matches one of its
     * listed playlist names, otherwise the intent value is used for the song request.
     */
    private var subId : String ? = null
    /**
     * Held so onDestroy can cancel the most recently launched request coroutines.
     */
    private var columnSubJob: Job? = null
    private var columnListJob: Job? = null

    override fun setLayoutId(): Int {
        return R.layout.bzhoy_uwrx_khstsd
    }

    /**
     * Column list with the banner entry filtered out; getData's fixed positions index into this
     * filtered list, so a list that is too short makes get throw, and getData's catch handles it.
     */
    private var cloumnSub : List<ColumnSubResponse.Data.Col> ? = null
    /**
     * Shown as the title and used as the lookup key in getData's when.
     */
    private var name: String? = ""

    override fun initView(savedInstanceState: Bundle?) {
        loadNative(this, findViewById<FrameLayout>(R.id.dco_zyme_zjlyakd)!!)
        ChannelPrefs.set("isFirst1",true)
        StatusBarHelper.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.ebqbf_liyib_tovwvgc_pioknwy)!!)
        StatusBarHelper.darkMode(this, true)
        // Registered here and unregistered in onDestroy so onEvent receives play-state posts only
        // while the screen exists.
        EventBus.getDefault().register(this)
        subId = intent.getStringExtra("subid")
        name = intent.getStringExtra("name")
        findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp)!!.text = name
        findViewById<RecyclerView>(R.id.mft_baxbc_hxkzt)!!.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)

        musicListAdapter = MusicListAdapter(this)
        findViewById<RecyclerView>(R.id.mft_baxbc_hxkzt)!!.adapter = musicListAdapter
        // Tapping a row that is not already playing clears every item's flag, marks the tapped one
        // and posts PlayMusicEvent with the whole list as the queue. Tapping the row that is
        // already playing skips the post and only opens the player. Example: tapping row 3 while
        // row 1 plays clears row 1, sets row 3, posts the event and opens PlayerActivity.
        musicListAdapter!!.setButtonListener(object : MusicListAdapter.Linstener {
            override fun onPlay(position: Int, bean: MusicListResponse.Data, isGoPlaying: Boolean) {
                val musicListBean = musicList[position]
                if (!musicListBean.isPlaying) {
                    for (item in musicList) {
                        item.isPlaying = false
                    }
                    musicList[position].isPlaying = true
                    musicListAdapter?.notifyDataSetChanged()
                    EventBus.getDefault().post(PlayMusicEvent(musicListBean, false, musicList))
                }
                startActivity<PlayerActivity>()
            }

        })
        findViewById<ImageView>(R.id.ftiz_ozgloe_jbzcpsj_udenuph)!!.setOnClickListener {
            finish()
        }
        // Retry button on the no-network view; isClick=true makes an offline retry show a toast,
        // unlike the silent first load from initData.
        ClickUtils.doubleClick(findViewById<TextView>(R.id.czxpn_evnzz_udfkgpz_ynws)!!,object : ClickUtils.OnEvent{
            override fun onEventClick() {
                toGetData(true)
            }

        })
        findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.setOnRefreshLoadMoreListener(object:OnRefreshLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Advances the page index before requesting; the catch blocks decrement it on
                // failure, so the next load-more asks for the same page again.
                from++
                toGetData()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting to page 0 makes getDataList replace the list rather than append to it.
                from=0
                toGetData()
            }

        })
    }

    override fun initData() {
        toGetData()
    }
    /**
     * Page index sent as px in the song request. Both coroutines read it to choose between
     * finishRefresh and finishLoadMore, and getDataList reads it to choose between replacing and
     * appending.
     */
    private var from = 0
    /**
     * Checks connectivity first. When offline, it swaps the refresh layout for the empty view and
     * sends no request.
     */
    private fun toGetData(isClick: Boolean =false) {
        if (isInternetAvailable()){
            findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ymq_ftcmq_xhucaa_jnibq)!!.visibility= View.GONE
            getData()
        }else{
            findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.ymq_ftcmq_xhucaa_jnibq)!!.visibility= View.VISIBLE
            if (isClick){
                Toast.makeText(this,"请检查网络是否连接!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getData() {
        // Launched on the main dispatcher, so the view calls that follow the request run on the UI
        // thread.
        columnSubJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val params = HashMap<String,Any>()
                params["a"] = ChannelPrefs.getString("callshow_key")
                params["id"] = "324821"
                // The column request always uses px 0 and ps 20, whatever the current page index
                // is.
                params["px"] = 0
                params["ps"] = 20
                // tc is a fresh UUID with its dashes removed, 32 hex characters, generated per
                // request.
                params["tc"] = java.util.UUID.randomUUID().toString().replace("-", "")
                val service = AgreementServiceFactory(2).getService()
                val columnSub = service.getColumnSub(params)
                if (columnSub.data?.cols != null){
                    // Drop the banner column before resolving positions
                    cloumnSub = columnSub.data?.cols?.filter { f->f.name !="轮播图"}
                    // Each playlist name maps to a fixed position in the column list
                    when(name){
                        "惊艳的旋律"->{
                            // For example, "惊艳的旋律" takes the eighth entry (index 7) of the
                            // filtered list. The when has no else branch, so any other name keeps
                            // the subId from the intent.
                            subId = cloumnSub!!.get(7).id
                        }
                        "年度火热歌曲"->{
                            subId = cloumnSub!!.get(10).id
                        }
                        "超人气歌曲合集"->{
                            subId = cloumnSub!!.get(6).id
                        }
                        "抖音收藏热歌"-> {
                            subId = cloumnSub!!.get(2).id
                        }
                        "热门影视主题曲"-> {
                            subId = cloumnSub!!.get(13).id
                        }
                        "我们的怀旧时光"-> {
                            subId = cloumnSub!!.get(5).id
                        }
                        "经典情歌合集"-> {
                            subId = cloumnSub!!.get(12).id
                        }
                        "华语老歌精选"-> {
                            subId = cloumnSub!!.get(4).id
                        }
                        "唤醒记忆的篇章"-> {
                            subId = cloumnSub!!.get(11).id
                        }
                        "盘点那些开口跪"-> {
                            subId = cloumnSub!!.get(8).id
                        }
                        "近期热门BGM"-> {
                            subId = cloumnSub!!.get(0).id
                        }
                        "好听到爆的粤语歌"-> {
                            subId = cloumnSub!!.get(9).id
                        }
                        "音综封神现场"-> {
                            subId = cloumnSub!!.get(3).id
                        }
                        "时下流行歌曲"-> {
                            subId = cloumnSub!!.get(1).id
                        }
                    }

                    // The song request runs only after subId is resolved. It is a separate
                    // coroutine, so it ends the spinner itself.
                    getDataList()
                } else if (from==0){
                    // With no columns the song request never runs, so the spinner is finished here
                    // instead.
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishRefresh()
                }else{
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishLoadMore()
                }

            } catch (e: Exception) {
                // A failed column request ends the spinner too; a failed page is asked for again by
                // the next load-more.
                if (from==0){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishRefresh()
                }else{
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishLoadMore()
                    from--
                }
                // Timeouts and SSL handshake failures switch to the no-network view; other
                // exceptions leave the list visible.
                if (e is TimeoutException ||e is SSLHandshakeException){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ymq_ftcmq_xhucaa_jnibq)!!.visibility= View.VISIBLE
                }
            }
        }
    }

    private fun getDataList() {
        columnListJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val params = HashMap<String,Any>()
                params["a"] = ChannelPrefs.getString("callshow_key")
                // Throws if neither the intent nor the name lookup supplied an id; the catch below
                // handles that like any other exception.
                params["id"] = subId!!
                // Page index goes out as px; with ps 20, from = 2 asks for the third page.
                params["px"] = from
                params["ps"] = 20
                params["tc"] = java.util.UUID.randomUUID().toString().replace("-", "")
                val service = AgreementServiceFactory(2).getService()
                val columnList = service.getColumnList(params)
                // The spinner is finished before the data is inspected, so a response with null
                // data still ends it.
                if (from==0){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishRefresh()
                }else{
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishLoadMore()
                }

                val lists= columnList.data ?:return@launch
                // Fewer than 10 items turns load-more off. For example, a page of 7 ends paging,
                // while a page of 15 keeps it on even though that is below ps 20.
                if (lists.size<10){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.setEnableLoadMore(false)
                }else{
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.setEnableLoadMore(true)
                }
                if (from==0){
                    // Page 0 replaces the list with the response's own list object, so later
                    // appends and the flag changes in onPlay and onEvent change that object.
                    musicList=lists as MutableList<MusicListResponse.Data>
                    musicListAdapter?.setNewInstance(musicList)
                }else{
                    // Later pages are appended in place, and setList hands the grown list back to
                    // the adapter.
                    musicList.addAll(lists as MutableList<MusicListResponse.Data>)
                    musicListAdapter?.setList(musicList)
                }

            } catch (e: Exception) {
                if (from==0){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishRefresh()
                }else{
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.finishLoadMore()
                    // Rolls the page index back so the next load-more retries the page that
                    // failed.
                    from--
                }
                if (e is TimeoutException ||e is SSLHandshakeException){
                    findViewById<SmartRefreshLayout>(R.id.pmkf_ogkq_arot)?.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ymq_ftcmq_xhucaa_jnibq)!!.visibility= View.VISIBLE
                }
            }
        }
    }


    /**
     * Shared by the adapter, onPlay and onEvent; the isPlaying flags live on these items.
     */
    private var musicList: MutableList<MusicListResponse.Data> =ArrayList()
    private var musicListAdapter: MusicListAdapter?=null
    override fun onPause() {
        super.onPause()
        ChannelPrefs.set("isFirst",true)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: PlayStateEvent) {
        for (data in musicList) {
            data.isPlaying = false
            if (info.current.id== data.id ) {
                data.isPlaying = info.isPlaying
            }
        }
        musicListAdapter?.notifyDataSetChanged()
    }
    override fun onDestroy() {
        // Cancelling before super stops the latest request coroutines from updating views after
        // the activity is destroyed.
        columnSubJob?.cancel()
        columnListJob?.cancel()
        super.onDestroy()
        // Pairs with the registration in initView, so events stop reaching this destroyed
        // instance.
        EventBus.getDefault().unregister(this)
    }
}
