/*
 * Loops this widget's children as a vertical carousel, one shown at a time. Each step slides the
 * shown child up and out while the next child rises in from below over 500 ms. Once attached, it
 * centres each child vertically, hides all but the first and runs the first step after 2500 ms,
 * then every 2000 ms. currentIndex wraps with the child count, so the first child follows the
 * last. cancelAnimations stops the schedule and any running slide.
 */
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.adexpress.dynamic.model.DynamicRenderContext;

public class DynamicBaseScrollWidgetImp extends DynamicBaseWidgetImp implements DynamicScrollable {
    /**
     * Index of the child now shown, kept below the child count by the modulo in scrollToNext.
     */
    private int currentIndex = 0;
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollToNext();
        }
    };
    ObjectAnimator exitAnimator, enterAnimator;

    public DynamicBaseScrollWidgetImp(Context context, DynamicRootView dynamicRootView, DynamicRenderContext renderContext) {
        super(context, dynamicRootView, renderContext);
    }

    private void scrollToNext() {
        View currentView = getChildAt(currentIndex);
        // The index wraps to the first child after the last: with 3 children, index 2 goes to 0.
        View nextView = getChildAt((currentIndex + 1) % getChildCount());
        // The shown child rises by half the widget height plus its own height. For example, a
        // height of 120 and a child height of 40 move it 80 up, and the next child starts the same
        // kind of distance below and ends at 0.
        exitAnimator = ObjectAnimator.ofFloat(currentView, "translationY", 0, -(height + getChildAt(currentIndex).getHeight()) / 2);
        exitAnimator.setInterpolator(new LinearInterpolator());
        exitAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The old child is hidden only after it has left, so both are seen mid-slide.
                currentView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        enterAnimator = ObjectAnimator.ofFloat(nextView, "translationY", (height + nextView.getHeight()) / 2, 0);
        enterAnimator.setInterpolator(new LinearInterpolator());
        enterAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // It is made visible as it starts moving in, since all but the first child begin
                // GONE.
                nextView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        exitAnimator.setDuration(500);
        enterAnimator.setDuration(500);
        exitAnimator.start();
        enterAnimator.start();
        // The index advances right away, and the 2000 ms delay exceeds the 500 ms slides.
        currentIndex = (currentIndex + 1) % getChildCount();
        postDelayed(scrollRunnable, 2000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // The top margin is half the spare height, for example 20 for a height of 100 and a
            // child height of 60. Children need FrameLayout layout params.
            params.topMargin = (height - params.height) / 2;
            child.setLayoutParams(params);
            if (i != 0) {
                child.setVisibility(GONE);
            }
        }
        postDelayed(scrollRunnable, 2500);
    }

    @Override
    public void cancelAnimations() {
        // Removing the queued step stops the loop, since each step reposts itself.
        removeCallbacks(scrollRunnable);
        if(exitAnimator != null){
            exitAnimator.removeAllUpdateListeners();
            exitAnimator.cancel();
        }
        if(enterAnimator != null){
            enterAnimator.removeAllUpdateListeners();
            enterAnimator.cancel();
        }
        super.cancelAnimations();
    }

}
