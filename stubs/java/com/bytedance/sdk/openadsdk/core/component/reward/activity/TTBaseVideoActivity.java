// Stand-in for the ad SDK's reward-video activity (ads are not rebuilt): closing finishes it.
package com.bytedance.sdk.openadsdk.core.component.reward.activity;

import android.app.Activity;

public class TTBaseVideoActivity extends Activity {

    /** Hook run before the activity closes; the stand-in has nothing to release. */
    public void beforeClose() {
    }

    public void doClose() {
        finish();
    }
}
