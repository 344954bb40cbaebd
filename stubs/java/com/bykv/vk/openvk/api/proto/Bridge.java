// Stand-in for the ad SDK's Bridge (ads are not rebuilt): the handle an ad loader receives.
package com.bykv.vk.openvk.api.proto;

public interface Bridge {
}
