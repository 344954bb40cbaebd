/*
 * Robolectric tests of two widgets that show one child at a time and step on their own. The
 * vertical widget steps through its children and wraps back to the first. The horizontal widget
 * goes up to its last non-empty child and then back down. Time is driven by idling the paused main
 * looper, and cancelAnimations must stop the stepping.
 */
package com.bytedance

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseInternalScrollWidgetImp
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseScrollWidgetImp
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseWidgetImp
import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicRootView
import com.bytedance.sdk.component.adexpress.dynamic.model.DynamicRenderContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScrollWidgetsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Attaches the widget with children holding a view each, the empty ones last. */
    private fun attach(widget: DynamicBaseWidgetImp, full: Int, empty: Int = 0): DynamicBaseWidgetImp {
        repeat(full + empty) { i ->
            widget.addView(FrameLayout(activity).apply { if (i < full) addView(View(activity)) }, FrameLayout.LayoutParams(100, 40))
        }
        // Setting the widget as the activity's content attaches it to a window, and the timed
        // samples in shownAfterSteps count from this point.
        activity.setContentView(widget)
        return widget
    }

    /** The index of the child on show after each step; the first step comes 2.5 s after attach. */
    private fun shownAfterSteps(widget: DynamicBaseWidgetImp, steps: Int): List<Int> {
        val shown = mutableListOf(visible(widget))
        // The 2600 ms idle passes the 2.5 s first step with 100 ms to spare. Each later 2000 ms
        // idle covers one step, so the tests assume a 2 s period.
        idle(2600)
        repeat(steps) {
            shown += visible(widget)
            idle(2000)
        }
        return shown
    }

    /**
     * single fails the test unless exactly one child is visible at each sample.
     */
    private fun visible(widget: DynamicBaseWidgetImp) =
        (0 until widget.childCount).single { widget.getChildAt(it).visibility == View.VISIBLE }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun widgetContext() = DynamicRenderContext(300, 100)

    @Test
    fun verticalWidgetWrapsToTheFirstChild() {
        val widget = attach(DynamicBaseScrollWidgetImp(activity, DynamicRootView(), widgetContext()), 3)
        // The widget changes the second child's top margin from the 0 it was added with to 30.
        assertEquals(30, (widget.getChildAt(1).layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(listOf(0, 1, 2, 0, 1), shownAfterSteps(widget, 4))
    }

    @Test
    fun horizontalWidgetGoesToLastNonEmptyChildAndBack() {
        val widget = attach(DynamicBaseInternalScrollWidgetImp(activity, DynamicRootView(), widgetContext()), 3, empty = 1)
        // Three full children and one empty one: the sequence turns back at index 2 and never
        // shows the empty child at index 3.
        assertEquals(listOf(0, 1, 2, 1, 0, 1, 2), shownAfterSteps(widget, 6))
    }

    @Test
    fun horizontalWidgetStaysOnItsOnlyNonEmptyChild() {
        val widget = attach(DynamicBaseInternalScrollWidgetImp(activity, DynamicRootView(), widgetContext()), 1, empty = 1)
        // With only one non-empty child, the widget stays on index 0 instead of stepping onto the
        // empty one.
        assertEquals(listOf(0, 0), shownAfterSteps(widget, 1))
    }

    @Test
    fun cancelAnimationsStopsTheStepping() {
        val widget = attach(DynamicBaseInternalScrollWidgetImp(activity, DynamicRootView(), widgetContext()), 3)
        // After the first step the widget shows child 1. cancelAnimations must hold it there
        // through 6 s, which is three more periods.
        idle(2600)
        widget.cancelAnimations()
        idle(6000)
        assertEquals(1, visible(widget))
    }
}
