/*
 * Unit tests for BaseAdLoader through Loader, a subclass whose loadAd records whether config,
 * bridge and listener were all set and then reports one loaded ad. The first test expects init to
 * load and keep the callback only when bridge, listener, config and callback are all non-null. The
 * second test pins isVideoType against adType, sourceId's empty fallback, and isAllowedToShow
 * against the SettingManager switches and config flags.
 */
package com.bytedance

import android.content.Context
import com.bykv.vk.openvk.api.proto.Bridge
import com.bytedance.msdk.ad.AdItem
import com.bytedance.msdk.api.AdInfo
import com.bytedance.msdk.api.listener.AdListener
import com.bytedance.msdk.core.config.AdConfig
import com.bytedance.msdk.core.loader.base.BaseAdLoader
import com.bytedance.msdk.core.loader.base.api.AdLoadCallback
import com.bytedance.msdk.setting.manager.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BaseAdLoaderTest {

    private val events = mutableListOf<String>()
    private val callback = object : AdLoadCallback {
        override fun onLoadError(code: Int, msg: String) { events += "error $code $msg" }
        override fun onAdLoaded(ads: List<AdItem>) { events += "loaded ${ads.size}" }
        override fun onAdReady(ad: AdItem, info: AdInfo) { events += "ready" }
    }
    private val bridge = object : Bridge {}
    private val listener = object : AdListener {}

    private class Loader : BaseAdLoader() {
        var loadedWithAllFields = false

        override fun loadAd(context: Context?) {
            loadedWithAllFields = config != null && bridge != null && listener != null
            notifyAdLoaded(listOf(AdItem()))
        }
    }

    @Test
    fun initLoadsOnlyWithEveryArgumentAndNotifiesTheCallback() {
        val loader = Loader()
        loader.init(null, bridge, listener, AdConfig(), null)
        // Here the bridge is null but a callback is given. The empty event list checked afterwards
        // shows that this callback is not kept either.
        loader.init(null, null, listener, AdConfig(), callback)
        loader.notifyError(1, "before init")
        assertFalse(loader.loadedWithAllFields)
        assertEquals(emptyList<String>(), events)

        // With all four arguments non-null, init calls loadAd, whose notifyAdLoaded produces the
        // first event, "loaded 1".
        loader.init(null, bridge, listener, AdConfig(), callback)
        assertTrue(loader.loadedWithAllFields)
        loader.notifyError(2, "no fill")
        loader.notifyAdReady(AdItem(), AdInfo())
        assertEquals(listOf("loaded 1", "error 2 no fill", "ready"), events)
    }

    @Test
    fun configRules() {
        val config = AdConfig()
        val loader = Loader()
        // Before init there is no config, yet isVideoType gives false and sourceId gives an empty
        // string instead of failing.
        assertFalse(loader.isVideoType())
        assertEquals("", loader.sourceId)
        loader.init(null, bridge, listener, config, callback)
        // Of adType 0 to 3, only 1 and 3 count as video.
        assertEquals(listOf(false, true, false, true), (0..3).map { config.adType = it; loader.isVideoType() })

        assertEquals("", loader.sourceId)
        config.hasSourceInfo = true
        assertEquals("", loader.sourceId)
        // sourceId stays empty after hasSourceInfo is set, and only returns an id once sourceInfo
        // itself is present.
        config.sourceInfo = AdConfig.SourceInfo("slot-7")
        assertEquals("slot-7", loader.sourceId)

        val settings = SettingManager.getInstance()
        fun allowed(rule: Int, basic: Int, valid: Boolean, mode: Int): Boolean {
            settings.rewardRuleSwitch = rule; settings.basicSwitch = basic; config.valid = valid; config.rewardMode = mode
            return loader.isAllowedToShow()
        }
        // With the rule switch on, valid true with mode 1 is allowed and valid false with mode 0
        // is not. With only the basic switch on, the result is reversed. With both switches off,
        // valid true with mode 0 is refused.
        assertTrue(allowed(1, 0, true, 1))
        assertFalse(allowed(1, 0, false, 0))
        assertTrue(allowed(0, 1, false, 0))
        assertFalse(allowed(0, 1, true, 1))
        assertFalse(allowed(0, 0, true, 0))
    }
}
