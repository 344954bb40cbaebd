/*
 * Shows one agreement page in a portrait WebView with a close button and a header that takes the
 * page title. onCreate sets the layout, then initData reads the intent extras and
 * initViewsAndEvents sets up the WebView and picks what to load. With type 0 the agreement config
 * is always fetched; otherwise the address stored in ChannelPrefs under the key named by the "url"
 * extra is loaded, and the config is fetched first only when that entry is empty. The fetch writes
 * addresses into ChannelPrefs and loadWebView reads them back, so those preferences are the state
 * both paths share.
 */
package com.ralmevio.ui.web

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.androidx.basis.BasisTask
import com.androidx.utils.PlateInsideActivityUtil
import com.network.api.AgreementServiceFactory
import com.privacy.state.AgreementStore
import com.gyf.immersionbar.ImmersionBar
import com.hbht.music.haiqu.R
import com.utility.common.ChannelPrefs
import com.utility.common.StatusBarHelper

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PrivacyAgreementActivity : AppCompatActivity() {


    /**
     * Filled from the "title" extra, or empty when the extras lack it.
     */
    private var mInitTitle: String? = null
    /**
     * Holds a preference key such as "user_agreement", not an address. It stays null when the
     * intent has no extras.
     */
    private var mUrl: String? = null
    /**
     * 0, the default, means fetch the config every time. Any other value tries the stored address
     * first.
     */
    private var mType: Int = 0
    /**
     * Set by getAgreementList and cancelled in onDestroy before the WebView is destroyed.
     */
    private var configJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initData, because every later step looks views up in this layout.
        setContentView(setLayoutId())

        // Both flags are set to true each time this screen is created.
        ChannelPrefs.set("isFirst4", true)
        try {
            // Any exception from forcing portrait is swallowed, so the screen still opens.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
        }
        ChannelPrefs.set("isFirst", true)
        // Registered here and removed in onDestroy through finishActivity.
        PlateInsideActivityUtil.getInstance().addActivity(this)
        initImmersionBar()
        initData()

    }

    fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.yxy_pbcxhvf_llgtgp_intqa)
            .init()
    }

    /**
     * Missing keys give empty strings and 0, so mUrl is null only when there are no extras at all.
     */
    protected fun getBundleExtras(extras: Bundle) {
        mUrl = extras.getString("url", "")
        mInitTitle = extras.getString("title", "")
        mType = extras.getInt("type", 0)
    }

    protected fun initViewsAndEvents() {
        StatusBarHelper.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.wmzei_tfcutp_hwkjmfe))
        StatusBarHelper.darkMode(this, true)
        // Runs before any loadUrl, so the settings and clients are in place for the first page.
        initWebView()

        if (mType==0) {
            getAgreementList()
        }else{
            // A key outside these four, including null or empty, matches no branch: nothing loads
            // and no fetch starts.
            mUrl.let {
                when (it) {
                    "privacy_agreement" -> {
                        // Only the privacy and user branches set this flag and report the click
                        // when AgreementStore.isAgree() is true. loadWebView repeats both steps,
                        // so on the fetch path they happen twice.
                        ChannelPrefs.set(
                            getString(R.string.yjmo_offfaxm_owal),
                            true
                            )
                        if (AgreementStore.isAgree()) {
                            BasisTask.uploadClickPriAgree()
                        }
                        // Example: with "privacy_agreement" unset, the config is fetched and
                        // loadWebView loads the address once it is stored.
                        if (   ChannelPrefs.getString( "privacy_agreement").isNullOrEmpty()){
                            getAgreementList()
                        }else{
                            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "privacy_agreement"))
                        }
                    }
                    "user_agreement" -> {
                        ChannelPrefs.set(
                            getString(R.string.yjmo_offfaxm_owal),
                            true
                        )
                        if (AgreementStore.isAgree()) {
                            BasisTask.uploadClickPriAgree()
                        }
                        if ( ChannelPrefs.getString( "user_agreement").isNullOrEmpty()){
                            getAgreementList()
                        }else{
                            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "user_agreement"))
                        }
                    }
                    "sdk_list_agreement" -> {
                        if (   ChannelPrefs.getString( "sdk_list_agreement").isNullOrEmpty()){
                            getAgreementList()
                        }else{
                            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "sdk_list_agreement"))
                        }
                    }
                    "detailed_list_agreement" -> {
                        if (   ChannelPrefs.getString( "detailed_list_agreement").isNullOrEmpty()){
                            getAgreementList()
                        }else{
                            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "detailed_list_agreement"))
                        }
                    }
                }
            }
        }
        // The close button is wired last, after the load or fetch has started.
        initLisenter()
    }

    /**
     * Fetches the agreement config and stores each address under its key: protocolType 1, 2, 7 and
     * 8 map to the four agreement keys, and other types are ignored. It then calls loadWebView
     * whether the request succeeds or throws, so the page always loads either a stored address or
     * the error address, unless the screen is destroyed first.
     */
    private fun getAgreementList() {
        // Runs on the main dispatcher because loadWebView touches views after the service call
        // returns. The job is kept so onDestroy can cancel it.
        configJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val service = AgreementServiceFactory(1).getService()

                val response = service.getAgreementConfig()
                // Only code 200 writes addresses. On any other code the stored values stay as they
                // were, and loadWebView still uses them. Null entries are skipped, and a repeated
                // protocolType overwrites the earlier one.
                if (response.code == 200) {
                    response.data?.forEach {
                        if (it?.protocolType == 1) {
                            ChannelPrefs.set("privacy_agreement", it.protocolUrl)
                        }
                        if (it?.protocolType == 2) {
                            ChannelPrefs.set("user_agreement", it.protocolUrl)
                        }
                        if (it?.protocolType == 7) {
                            ChannelPrefs.set("sdk_list_agreement", it.protocolUrl)
                        }
                        if (it?.protocolType == 8) {
                            ChannelPrefs.set("detailed_list_agreement", it.protocolUrl)
                        }
                    }

                }
                loadWebView()
            } catch (e: CancellationException) {
                // Cancelled in onDestroy: the WebView is gone, so nothing is loaded.
                throw e
            } catch (_: Exception) {
                // A failed request still loads a page. Example: the fetch throws, but
                // "user_agreement" was saved earlier, so that saved address loads instead of the
                // error page.
                loadWebView()
            }
        }
    }


    private fun loadWebView() {
        mUrl.let {
            // On the type 0 path mUrl still picks the key, so a null or unknown key reaches the
            // else branch.
            when (it) {
                "privacy_agreement" -> {
                    ChannelPrefs.set(
                        getString(R.string.yjmo_offfaxm_owal),
                        true
                    )
                    if (AgreementStore.isAgree()) {
                        BasisTask.uploadClickPriAgree()
                    }
                    if (  ChannelPrefs.getString( "privacy_agreement")
                            .isNullOrEmpty()
                    ) {
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl("https://error/")
                    }else{
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl(   ChannelPrefs.getString( "privacy_agreement"))
                    }
                }
                "user_agreement" -> {
                    ChannelPrefs.set(
                        getString(R.string.yjmo_offfaxm_owal),
                        true
                    )
                    if (AgreementStore.isAgree()) {
                        BasisTask.uploadClickPriAgree()
                    }
                    if ( ChannelPrefs.getString( "user_agreement")
                            .isNullOrEmpty()
                    ) {
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl("https://error/")
                    }else{
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl(  ChannelPrefs.getString( "user_agreement"))
                    }
                }
                "sdk_list_agreement" -> {
                    if ( ChannelPrefs.getString( "sdk_list_agreement")
                            .isNullOrEmpty()
                    ) {
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl("https://error/")
                    }else{
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "sdk_list_agreement"))
                    }
                }
                "detailed_list_agreement" -> {
                    if ( ChannelPrefs.getString( "detailed_list_agreement")
                            .isNullOrEmpty()
                    ) {
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl("https://error/")
                    }else{
                        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl( ChannelPrefs.getString( "detailed_list_agreement"))
                    }
                }
                else -> {
                    // Covers null, empty and unknown keys, for example the no-extras case where
                    // mUrl is null.
                    findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)?.loadUrl("https://error/")
                }
            }
        }
    }

    private fun initWebView() {
        val settings = findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).settings
        settings.javaScriptEnabled = true // 启用javascript
        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).webViewClient = webClien
        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).webChromeClient = webChomrClient
        settings.setAppCacheEnabled(false)
        // Pages always come from the network and never from the WebView cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setSupportZoom(true)
        settings.useWideViewPort = true
        // Lays text out in a single column that fits the screen width.
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.displayZoomControls = true
        settings.defaultFontSize = 12

    }

    /**
     * Puts each received page title into the header TextView, replacing whatever it showed. The
     * field is built before onCreate, but findViewById runs only inside the callback, after the
     * layout is set.
     */
    val webChomrClient: WebChromeClient = object : WebChromeClient() {
        /**
         * 接受标题
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp).setText(title)
        }
    }

    /**
     * Having a WebViewClient set keeps link navigation inside this WebView instead of passing it
     * to an external browser.
     */
    val webClien: WebViewClient = object : WebViewClient() {
    }

    override fun onResume() {
        super.onResume()
        // resumeTimers works across the whole process, not just this WebView. onResume then
        // resumes this WebView.
        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).resumeTimers()
        findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).onResume()
    }

    fun initData() {
        // With no extras, every field keeps its default: type 0 triggers a fetch and the null key
        // ends on the error address.
        val extras = getIntent().getExtras()
        if (extras != null) {
            getBundleExtras(extras)
        }
        initViewsAndEvents()
    }

    fun initLisenter() {
        // The close button finishes the screen right away.
        findViewById<ImageView>(R.id.ftiz_ozgloe_jbzcpsj_udenuph).setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes the screen instead of stepping through WebView history. The key is then
        // still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
         return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Cancelling first keeps the coroutine from calling loadWebView on a WebView destroyed
        // below.
        configJob?.cancel()
        super.onDestroy()
        try {
            // Child views are removed before destroy. Any exception here is swallowed, so
            // unregistering might not happen.
            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).removeAllViews();
            findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn).destroy();
            PlateInsideActivityUtil.getInstance().finishActivity(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Supplies the layout passed to setContentView in onCreate.
     */
    fun setLayoutId(): Int {
        return R.layout.tyyx_zignqwu
    }
}
