// Stand-in for the ad SDK's BlurParams (ads are not rebuilt): the blur radius of a video frame.
package com.bytedance.adsdk.lottie.effect.blur;

public class BlurParams {

    public float blurRadius;

    public BlurParams(float blurRadius) {
        this.blurRadius = blurRadius;
    }
}
