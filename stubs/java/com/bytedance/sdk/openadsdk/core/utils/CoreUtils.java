// Stand-in for the ad SDK's CoreUtils (ads are not rebuilt): no reward is ever granted.
package com.bytedance.sdk.openadsdk.core.utils;

public class CoreUtils {

    /** The reward info as JSON; the stand-in has no reward to give. */
    public static String getRewardInfo() {
        return "{}";
    }
}
