/*
 * Cycles this widget's children as a horizontal carousel. Only one child is shown at a time, and
 * each step slides the shown child out while the next slides in over 500 ms. When attached, it
 * centres each child vertically, hides all but the first and schedules the first step after 2500
 * ms. Each step then reposts itself 2000 ms later. currentIndex and reverse carry position and
 * direction between steps, so stepping runs forward to the last usable child and then back to the
 * first, over and over. cancelAnimations stops the schedule and any running slide.
 */
package com.bytedance.sdk.component.adexpress.dynamic.dynamicview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.bytedance.sdk.component.adexpress.dynamic.model.DynamicRenderContext;

/**
 * 横向轮播内部图
 */
public class DynamicBaseInternalScrollWidgetImp extends DynamicBaseWidgetImp implements DynamicScrollable {
    /**
     * Index of the child now shown. It moves as soon as a slide starts, not when the slide ends.
     */
    private int currentIndex = 0;

    /**
     * True while stepping back toward the first child.
     */
    private boolean reverse = false;

    private Runnable scrollRunnable =  new Runnable() {
        @Override
        public void run() {
            scrollToNext();
        }
    };

    /**
     * These hold the latest slide pair so cancelAnimations can stop it. Each step replaces both.
     */
    ObjectAnimator exitAnimator,enterAnimator;

    public DynamicBaseInternalScrollWidgetImp(Context context, DynamicRootView dynamicRootView, DynamicRenderContext renderContext) {
        super(context, dynamicRootView, renderContext);
    }

    private void scrollToNext() {
        View currentView = getChildAt(currentIndex);
        View nextView;
        // Reaching the first child again always turns the direction forward.
        if(currentIndex == 0){
            reverse = false;
        }
        // Move forward only while not turning back, and only if a next child exists and holds
        // children of its own (each child is treated as a ViewGroup); otherwise step back toward
        // the first child. With no child to go to from the first, it stays shown and stepping ends.
        if (!reverse && currentIndex + 1 < getChildCount() && ((ViewGroup) getChildAt(currentIndex + 1)).getChildCount() > 0) {
            nextView = getChildAt(currentIndex + 1);
            // Forward, the shown child slides left by half the widget width plus its own width.
            // For example, a width of 300 and a child width of 100 move it 200 to the left, while
            // the next child comes in from the right.
            exitAnimator = ObjectAnimator.ofFloat(currentView, "translationX", 0, -(width + getChildAt(currentIndex).getWidth()) /2);
        } else {
            if (currentIndex == 0) {
                return;
            }
            reverse = true;
            nextView = getChildAt(currentIndex - 1);
            exitAnimator = ObjectAnimator.ofFloat(currentView, "translationX", 0, (width + getChildAt(currentIndex).getWidth()) / 2);
        }
        exitAnimator.setInterpolator(new LinearInterpolator());
        exitAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The old child is hidden only once it has slid out, so both children are visible
                // during the slide.
                currentView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        if(reverse){
            enterAnimator = ObjectAnimator.ofFloat(nextView, "translationX", -(width + nextView.getWidth()) / 2,0 );
        } else {
            enterAnimator = ObjectAnimator.ofFloat(nextView, "translationX", (width + nextView.getWidth()) / 2,0 );
        }
        enterAnimator.setInterpolator(new LinearInterpolator());
        enterAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The next child starts GONE, so it is made visible as its slide begins.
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
        // The 2000 ms wait outlasts the 500 ms slides, so both have finished before the next step
        // reads the moved index.
        if(reverse){
            currentIndex--;
        } else {
            currentIndex++;
        }

        postDelayed(scrollRunnable, 2000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // This centres each child vertically: a height of 100 and a child height of 60 give a
            // top margin of 20. Children must carry FrameLayout layout params, or the cast fails.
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
        // Dropping the queued step ends the self-reposting loop, and cancelling the animators
        // stops any slide in progress.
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
