/*
 * Reward info comes from CoreUtils and the JSON argument is ignored; closing calls beforeClose on
 * the activity and then doClose.
 */
package com.bytedance.sdk.openadsdk.reward.handler;

import com.bytedance.sdk.openadsdk.core.component.reward.activity.TTBaseVideoActivity;
import com.bytedance.sdk.openadsdk.core.utils.CoreUtils;

public class DefaultRewardHandler implements RewardHandler {

  @Override
  public String getRewardInfo(String openAdNativeRewardJson) {
    return CoreUtils.getRewardInfo();
  }

  @Override
  public void onActivityClose(TTBaseVideoActivity activity) {
    activity.beforeClose();
    activity.doClose();
  }
}
