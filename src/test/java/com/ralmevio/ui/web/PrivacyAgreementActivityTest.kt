/*
 * Opens PrivacyAgreementActivity with url, title and type extras and checks which address its
 * WebView loads. Type 0 fetches the agreement config from the stub server, stores addresses in
 * ChannelPrefs and reports a click that the stub counts. Other types load an address already
 * stored under the key and fetch only when none is stored. An unknown key ends on a fixed error
 * address. The title bar shows the loaded page's own title, and both the back icon and the back
 * key finish the screen.
 */
package com.ralmevio.ui.web

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.hbht.music.haiqu.R
import com.hbht.music.haiqu.StubServer
import com.hbht.music.haiqu.waitUntil
import com.utility.common.ChannelPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyAgreementActivityTest {

    @Before
    fun startStub() = StubServer.start()

    private fun open(url: String, type: Int) = Robolectric.buildActivity(
        PrivacyAgreementActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PrivacyAgreementActivity::class.java)
            .putExtra("url", url).putExtra("title", "协议").putExtra("type", type)
    ).setup().get()

    /**
     * lastLoadedUrl stays null until the activity calls loadUrl, which is why tests wait on it
     * after an asynchronous fetch.
     */
    private fun loadedUrl(activity: PrivacyAgreementActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)).lastLoadedUrl

    /**
     * Reads the stub's click counter as the first run of digits in its reply; comparing it with
     * the value taken before opening shows that this open added a click.
     */
    private fun clicks() = Regex("\\d+").find(StubServer.get("/agreement/clicks"))!!.value.toInt()

    @Test
    fun typeZeroFetchesConfigLoadsPageShowsTitleAndReportsClick() {
        ChannelPrefs.set("privacy_agree", true)
        val before = clicks()
        val activity = open("privacy_agreement", 0)
        waitUntil { loadedUrl(activity) != null }

        val pageUrl = "${StubServer.BASE}/agreement/page/privacy"
        assertEquals(pageUrl, loadedUrl(activity))
        // Besides loading the page, the config fetch stores the detailed-list address in
        // ChannelPrefs.
        assertEquals("${StubServer.BASE}/agreement/page/detailed", ChannelPrefs.getString("detailed_list_agreement"))
        assertTrue(ChannelPrefs.getBoolean(activity.getString(R.string.yjmo_offfaxm_owal)))
        waitUntil { clicks() > before }

        // The WebView hands the loaded page's title to the screen's WebChromeClient.
        val webView = activity.findViewById<WebView>(R.id.kzdvm_swlbrt_wyupy_jwnvn)
        // Robolectric's WebView does not render pages, so the title is read from the stub's HTML
        // and handed to the chrome client by hand.
        val title = Regex("<title>(.*)</title>").find(StubServer.get("/agreement/page/privacy"))!!.groupValues[1]
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, title)
        assertEquals("隐私政策", activity.findViewById<TextView>(R.id.qjk_xmjrrdp_oierfp).text.toString())

        activity.findViewById<ImageView>(R.id.ftiz_ozgloe_jbzcpsj_udenuph).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherTypesUseStoredAddressFetchOnlyWhenNoneAndUnknownKeyGetsErrorAddress() {
        ChannelPrefs.set("sdk_list_agreement", "${StubServer.BASE}/agreement/page/stored")
        // With an address already stored under the key, type 1 loads it at once, so no wait is
        // needed.
        assertEquals("${StubServer.BASE}/agreement/page/stored", loadedUrl(open("sdk_list_agreement", 1)))

        val fetched = open("user_agreement", 1)
        waitUntil { loadedUrl(fetched) != null }
        assertEquals("${StubServer.BASE}/agreement/page/user", loadedUrl(fetched))

        val unknown = open("no_such_agreement", 0)
        waitUntil { loadedUrl(unknown) != null }
        assertEquals("https://error/", loadedUrl(unknown))

        unknown.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(unknown.isFinishing)
    }
}
