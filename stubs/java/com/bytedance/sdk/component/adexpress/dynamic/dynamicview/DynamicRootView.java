// Stand-in for the ad SDK's DynamicRootView (ads are not rebuilt): the root a dynamic widget
// belongs to.
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

public class DynamicRootView {
}
