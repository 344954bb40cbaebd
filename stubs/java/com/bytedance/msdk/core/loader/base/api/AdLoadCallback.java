// Stand-in for the ad SDK's AdLoadCallback (ads are not rebuilt): the outcomes of one load.
package com.bytedance.msdk.core.loader.base.api;

import com.bytedance.msdk.ad.AdItem;
import com.bytedance.msdk.api.AdInfo;

import java.util.List;

public interface AdLoadCallback {

    void onLoadError(int code, String msg);

    void onAdLoaded(List<AdItem> ads);

    void onAdReady(AdItem ad, AdInfo info);
}
