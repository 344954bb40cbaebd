// Stand-in for the ad SDK's AdConfig (ads are not rebuilt): one ad slot's settings, as plain fields.
package com.bytedance.msdk.core.config;

public class AdConfig {

    public int adType;
    public boolean hasSourceInfo;
    public SourceInfo sourceInfo;
    public boolean valid;
    public int rewardMode;

    public int getAdType() {
        return adType;
    }

    public boolean hasSourceInfo() {
        return hasSourceInfo;
    }

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public boolean isValid() {
        return valid;
    }

    public int getRewardMode() {
        return rewardMode;
    }

    public static class SourceInfo {

        private final String sourceId;

        public SourceInfo(String sourceId) {
            this.sourceId = sourceId;
        }

        public String getSourceId() {
            return sourceId;
        }
    }
}
