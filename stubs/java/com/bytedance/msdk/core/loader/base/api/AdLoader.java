// Stand-in for the ad SDK's AdLoader (ads are not rebuilt): a loader is started by init.
package com.bytedance.msdk.core.loader.base.api;

import android.content.Context;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bytedance.msdk.api.listener.AdListener;
import com.bytedance.msdk.core.config.AdConfig;

public interface AdLoader {

    void init(Context context, Bridge bridge, AdListener listener, AdConfig config, AdLoadCallback callback);
}
