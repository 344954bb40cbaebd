/*
 * Static facade that forwards reward-info and activity-close calls to one shared
 * DefaultRewardHandler, fixed when the class loads; initialize and release have empty bodies.
 */
package com.bytedance.sdk.openadsdk.reward.handler;

import com.bytedance.sdk.openadsdk.core.component.reward.activity.TTBaseVideoActivity;

public class RewardHandlerHolder {

  public static final RewardHandler handler = new DefaultRewardHandler();

  public static String getRewardInfo(String openAdNativeRewardJson){
    return handler.getRewardInfo(openAdNativeRewardJson);
  }

  public static void onActivityClose(TTBaseVideoActivity activity){
    handler.onActivityClose(activity);
  }

  public static void initialize(){

  }

  public static void release(){

  }
}
