// Stand-in for the ad SDK's AdInfo (ads are not rebuilt): what is known of a ready ad.
package com.bytedance.msdk.api;

public class AdInfo {
}
