// Stand-in for the ad SDK's SettingManager (ads are not rebuilt): the global switches, off (0)
// until set.
package com.bytedance.msdk.setting.manager;

public class SettingManager {

    private static final SettingManager INSTANCE = new SettingManager();

    public int rewardRuleSwitch;
    public int basicSwitch;

    public static SettingManager getInstance() {
        return INSTANCE;
    }

    public int getRewardRuleSwitch() {
        return rewardRuleSwitch;
    }

    public int getBasicSwitch() {
        return basicSwitch;
    }
}
