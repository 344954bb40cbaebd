/*
 * Runs a paged song search screen in which submitting a query from the keyboard's search action,
 * or pulling to refresh, fetches page 0, and load-more fetches the next page, all through
 * getSearchList. The fields searchContent, searchFrom and searchList carry the query, the current
 * page index and the accumulated rows between these callbacks and the coroutine that fills the
 * adapter. Tapping a row that is not already playing marks it as the only playing row and posts
 * PlayMusicEvent with the whole list. A tap on any row then opens PlayerActivity. PlayStateEvent
 * from the event bus re-syncs the isPlaying flags. The activity registers with EventBus in
 * initView, and in onDestroy it cancels any running request and unregisters.
 */
package com.zenveno.sdlkdgdg.search

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.network.api.AgreementServiceFactory
import com.ads.loader.loadGGVideo
import com.hbht.music.haiqu.R
import com.musicapp.ui.base.BaseActivity
import com.musicapp.ui.search.player.PlayerActivity
import com.adapters.music.MusicListAdapter
import com.models.music.MusicListResponse as SongListResponse
import com.models.music.PlayMusicEvent
import com.models.music.PlayStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.utility.common.ChannelPrefs
import com.utility.common.StatusBarHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.UUID

class SearchActivity : BaseActivity() {

    /**
     * Rows currently shown. Page 0 replaces this list and later pages append to it, and onPlay
     * indexes it by adapter position.
     */
    private var searchList:MutableList<SongListResponse.Data> = mutableListOf()
    /**
     * Zero-based page index sent as "px". It is reset to 0 for a new query or a refresh and
     * incremented by load-more.
     */
    private var searchFrom:Int = 0

    /**
     * Last submitted trimmed query. getSearchList reads it with !! inside its try block, so a
     * request made before any query is submitted ends in the catch branch.
     */
    private var searchContent:String? = null
    private var musicListAdapter:MusicListAdapter? = null
    /**
     * Handle of the latest request, so there is something to cancel.
     */
    private var searchJob: Job? = null
    override fun setLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initView(savedInstanceState: Bundle?) {
        ChannelPrefs.set("isFirst1",true)

        StatusBarHelper.setPaddingSmart(this,findViewById<RelativeLayout>(R.id.search_title_layout))
        StatusBarHelper.darkMode(this,true)
        // Paired with unregister in onDestroy, and lets onEvent receive PlayStateEvent on the main
        // thread.
        EventBus.getDefault().register(this)
        findViewById<RecyclerView>(R.id.search_list).run {
            layoutManager = LinearLayoutManager(this@SearchActivity,
                LinearLayoutManager.VERTICAL,false)

            musicListAdapter = MusicListAdapter(this@SearchActivity)
            musicListAdapter?.setButtonListener(object :MusicListAdapter.Linstener{
                override fun onPlay(position: Int, bean: SongListResponse.Data, isGoPlaying: Boolean) {
                    // The row is read from searchList by position, not taken from bean.
                    var data=searchList[position]
                    // Using != true treats null like false. A null or false row clears every flag,
                    // marks itself, redraws and posts the event. An already playing row skips
                    // straight to opening the player.
                    if(data.isPlaying!=true){
                        searchList.forEachIndexed { index, _ ->
                            searchList[index].isPlaying=false
                        }
                        searchList[position].isPlaying=true

                        musicListAdapter?.notifyDataSetChanged()

                        EventBus.getDefault().post(PlayMusicEvent(data, false,searchList))
                    }
                    startActivity<PlayerActivity>()
                }
            })
            adapter = musicListAdapter
        }


        findViewById<TextView>(R.id.search_cancel).setOnClickListener {
            finish() }



        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            // Load-more increments before fetching, so the request asks for the new page. A failed
            // load-more undoes the increment in the catch.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                searchFrom =0
                getSearchList()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {

                searchFrom++
                getSearchList()
            }

        })
        findViewById<EditText>(R.id.search_edit).run {
            requestFocus()
            addTextChangedListener(object :TextWatcher{

                // Emptying the field resets the page and the query to empty but leaves the shown
                // rows in place.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (findViewById<EditText>(R.id.search_edit).text.length == 0) {
                        searchFrom = 0
                        searchContent = ""
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {


                }
            })


            // Only the IME search action is handled. Returning true consumes it, and false lets
            // default handling continue.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The length check is on untrimmed text. For example, "   " passes here, trims
                    // to "", and the isEmpty check below then skips the request while the action
                    // is still consumed.
                    if (findViewById<EditText>(R.id.search_edit).text.length > 0) {

                        toHideSoft()
                        searchContent = findViewById<EditText>(R.id.search_edit).text.toString().trim()
                        // Moves the cursor to the end of the untrimmed text.
                        findViewById<EditText>(R.id.search_edit).setSelection(findViewById<EditText>(R.id.search_edit).getText().length);

                        if (!TextUtils.isEmpty(searchContent)) {
                            // A new search starts from page 0, edited or not.
                            searchFrom = 0
                            getSearchList()

                        }
                        true
                    } else {
                        Toast.makeText(this@SearchActivity, "\u641c\u7d22\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show()
                        false
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * Hides the keyboard using the window token of the decor view.
     */
    private fun toHideSoft() {
        val view = window.peekDecorView()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun getSearchList() {
        // The job is kept so onDestroy, or the next request, can cancel it.
        searchJob?.cancel()
        // Each call makes a new scope on the main dispatcher, so view updates run on the main
        // thread after the service call resumes.
        searchJob=  CoroutineScope(Dispatchers.Main)
            .launch {

                try {

                    var parms:HashMap<String,Any> = HashMap()
                    parms["a"]=ChannelPrefs.getString("callshow_key")
                    parms["w"]=searchContent!!
                    parms["px"]=searchFrom
                    // The page size of 20 must match the comparison that decides whether load-more
                    // stays enabled.
                    parms["ps"] = 20
                    parms["tc"] =UUID.randomUUID().toString().replace("-", "")

                    var result= AgreementServiceFactory(2).getService().getSearchLbList(parms)

                    // Stops the spinner that matches the action that started this request.
                    if(searchFrom==0){
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.finishRefresh()
                    }else{
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.finishLoadMore()
                    }

                    // The empty view is shown only when the first page comes back with null data.
                    if(searchFrom==0&&result.data==null){

                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.search_empty_layout).visibility = View.VISIBLE
                    }else{
                        loadGGVideo {  }
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.search_empty_layout).visibility = View.GONE
                    }

                    // Fewer than 20 rows marks the last page. For example, 13 rows disables
                    // load-more, while exactly 20 keeps it on. Null data makes !! throw, which
                    // runs the catch branch.
                    if(result.data!!.size<20){
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.setEnableLoadMore(false)

                    }else{
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.setEnableLoadMore(true)

                    }

                    // Page 0 adopts the response's list object, so later pages addAll into that
                    // same list and pass it to setList.
                    if(searchFrom==0){
                        searchList = result.data as MutableList<SongListResponse.Data>
                        musicListAdapter?.setNewInstance(searchList)
                    }else{
                        searchList.addAll(result.data as MutableList<SongListResponse.Data>)
                        musicListAdapter?.setList(searchList)
                    }
                }catch (e: CancellationException){
                    // A cancelled request leaves the spinner and the page to the newer one.
                    throw e
                }catch (e: Exception){
                    // The catch branch still finishes the refresh or load-more spinner, so the
                    // layout does not stay stuck.
                    if(searchFrom==0){
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.finishRefresh()
                    }else{
                        findViewById<SmartRefreshLayout>(R.id.search_refresh_layout)?.finishLoadMore()
                        // The failed page is asked for again by the next load-more.
                        searchFrom--
                    }
                }
            }
    }


    override fun initData() {
    }

    override fun onPause() {
        super.onPause()
        // Sets the "isFirst" flag on every pause.
        ChannelPrefs.set("isFirst",true)
    }
    /**
     * Clears every row's flag and then sets the row whose id matches to the event's isPlaying
     * value. For example, an event for the current song with isPlaying false leaves all rows
     * false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(info: PlayStateEvent) {

        searchList.forEachIndexed { index, data ->
            data.isPlaying=false
            if(info.current.id==data.id){
                data.isPlaying=info.isPlaying
            }
        }

        musicListAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // The scope is not tied to the activity lifecycle, so the pending request is cancelled
        // here before teardown.
        searchJob?.cancel()
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }
}
