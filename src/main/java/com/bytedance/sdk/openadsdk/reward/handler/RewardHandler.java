/*
 * Contract for supplying reward info and for closing a reward video activity.
 */
package com.bytedance.sdk.openadsdk.reward.handler;

import com.bytedance.sdk.openadsdk.core.component.reward.activity.TTBaseVideoActivity;

public interface RewardHandler {

    String getRewardInfo(String openAdNativeRewardJson);

  void onActivityClose(TTBaseVideoActivity activity);
}
