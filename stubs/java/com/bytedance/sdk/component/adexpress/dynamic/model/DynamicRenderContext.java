// Stand-in for the ad SDK's DynamicRenderContext (ads are not rebuilt): the size a widget is
// rendered at.
package com.bytedance.sdk.component.adexpress.dynamic.model;

public class DynamicRenderContext {

    private final int width;
    private final int height;

    public DynamicRenderContext(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
