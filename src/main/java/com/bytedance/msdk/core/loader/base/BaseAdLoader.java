/*
 * Base class for ad loaders that holds the shared load state and turns subclass results into calls
 * on one stored callback. init saves the bridge, listener, config and callback, then starts the
 * subclass's loadAd. Subclasses report results through notifyError, notifyAdLoaded and
 * notifyAdReady. Helper methods read the config to decide ad type, source id and whether showing
 * is allowed.
 */
package com.bytedance.msdk.core.loader.base;

import android.content.Context;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bytedance.msdk.ad.AdItem;
import com.bytedance.msdk.api.AdInfo;
import com.bytedance.msdk.api.listener.AdListener;
import com.bytedance.msdk.core.config.AdConfig;
import com.bytedance.msdk.core.loader.base.api.AdLoadCallback;
import com.bytedance.msdk.core.loader.base.api.AdLoader;

import java.util.List;

public abstract class BaseAdLoader implements AdLoader {

    public AdConfig config;

    public Bridge bridge;
    public AdListener listener;
    private AdLoadCallback loadCallback;

    public BaseAdLoader() {

    }

    @Override
    public final void init(Context context, Bridge bridge, AdListener listener, AdConfig config, AdLoadCallback callback) {
        // If any argument is null, init returns without storing anything or calling loadAd, so
        // loadCallback stays null and every later notify call does nothing.
        if (bridge == null || listener == null || config == null || callback == null) return;

        this.loadCallback = callback;
        this.config = config;
        this.listener = listener;
        this.bridge = bridge;
        // loadAd runs only after all four fields are set, so subclasses can use config, bridge and
        // listener inside it.
        loadAd(context);
    }

    protected abstract void loadAd(final Context context);

    public final void notifyError(int code, String msg) {
        if (loadCallback != null) {
            loadCallback.onLoadError(code, msg);
        }
    }

    public void notifyAdLoaded(List<AdItem> ads) {
        if (loadCallback != null) {
            loadCallback.onAdLoaded(ads);
        }
    }

    public void notifyAdReady(AdItem ad, AdInfo info) {
        if (loadCallback != null) {
            loadCallback.onAdReady(ad, info);
        }
    }

    public boolean isVideoType() {
        if (config != null) {
            int type = config.getAdType();
            // True only for ad type 1 or 3; false while config has not been set by init.
            return type == 1 || type == 3;
        }
        return false;
    }

    /**
     * Returns an empty string, never null, when config, its source-info flag or the source info
     * itself is missing.
     */
    public String getSourceId() {
        if (config == null) {
            return "";
        }
        if (!config.hasSourceInfo()) {
            return "";
        }
        if (config.getSourceInfo() == null) {
            return "";
        }
        return config.getSourceInfo().getSourceId();
    }

    /**
     * Allowed when the first global switch is on and the config is valid,
     * or when the second global switch is on and the config's reward mode is 0.
     */
    public boolean isAllowedToShow() {
        boolean isSwitchOn = com.bytedance.msdk.setting.manager.SettingManager.getInstance().getRewardRuleSwitch() == 1;
        boolean isValid = config.isValid();

        boolean isSplashSwitchOn = com.bytedance.msdk.setting.manager.SettingManager.getInstance().getBasicSwitch() == 1;
        boolean isReward = config.getRewardMode() == 0;

        // For example, reward rule switch 1 with a valid config returns true whatever the basic
        // switch is. Otherwise the basic switch must be 1 and the reward mode 0.
        if (isSwitchOn && isValid) {
            return true;
        }

        return isSplashSwitchOn && isReward;
    }
}
