// Stand-in for the ad SDK's DynamicBaseWidgetImp (ads are not rebuilt): a FrameLayout that
// takes its size from the render context.
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

import android.content.Context;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.adexpress.dynamic.model.DynamicRenderContext;

public class DynamicBaseWidgetImp extends FrameLayout {

    protected int width;
    protected int height;

    public DynamicBaseWidgetImp(Context context, DynamicRootView rootView, DynamicRenderContext renderContext) {
        super(context);
        this.width = renderContext.getWidth();
        this.height = renderContext.getHeight();
    }

    /** Stops the widget's own view animation. */
    public void cancelAnimations() {
        clearAnimation();
    }
}
