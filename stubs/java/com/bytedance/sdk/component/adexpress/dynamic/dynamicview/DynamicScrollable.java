// Stand-in for the ad SDK's DynamicScrollable (ads are not rebuilt): marks a widget that steps
// through its children.
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

public interface DynamicScrollable {
}
