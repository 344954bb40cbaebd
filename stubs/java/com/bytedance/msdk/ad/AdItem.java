// Stand-in for the ad SDK's AdItem (ads are not rebuilt): one loaded ad.
package com.bytedance.msdk.ad;

public class AdItem {
}
