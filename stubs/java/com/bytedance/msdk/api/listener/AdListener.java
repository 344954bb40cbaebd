// Stand-in for the ad SDK's AdListener (ads are not rebuilt): the app's listener for ad events.
package com.bytedance.msdk.api.listener;

public interface AdListener {
}
