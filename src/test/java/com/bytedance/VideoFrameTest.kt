/*
 * Robolectric test of VideoFrame, a view placed over a TextureView. It expects the frame to draw a
 * bitmap 160 pixels wide, scaled up to the view's width. A new bitmap may be grabbed at most once
 * per 40 ms, and the old one is recycled. After the view leaves the window, the last bitmap is
 * recycled and blur gives null.
 */
package com.bytedance

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.bytedance.adsdk.lottie.effect.blur.BlurParams
import com.bytedance.adsdk.lottie.model.layer.VideoFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Native graphics: the grabbed frame is a real mutable bitmap, so the blur makes a new one.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class VideoFrameTest {

    /** Records the bitmaps drawn and the x scale they are drawn at. */
    class RecordingCanvas : Canvas() {
        val drawn = mutableListOf<Bitmap>()
        var scale = 0f

        override fun concat(matrix: Matrix?) {
            // Only the x-scale entry of the 3x3 matrix is kept, and a later concat overwrites it.
            scale = FloatArray(9).also { matrix!!.getValues(it) }[Matrix.MSCALE_X]
        }

        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
            // The bitmap is recorded instead of drawn, so the test can compare identity across
            // draws.
            drawn += bitmap
        }
    }

    @Test
    fun grabsAndBlursAFrameAtMostEvery40msDrawsItScaledAndFreesItWhenDetached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texture = TextureView(activity)
        val frame = VideoFrame(activity, texture, BlurParams(8f))
        activity.setContentView(FrameLayout(activity).apply { addView(texture); addView(frame) })
        texture.setSurfaceTexture(SurfaceTexture(0))
        shadowOf(Looper.getMainLooper()).idle()

        val canvas = RecordingCanvas()
        frame.draw(canvas)
        val first = canvas.drawn.single()
        assertEquals(160, first.width)
        // For example, a view 480 pixels wide would be drawn at a scale of 3: the view width over
        // the 160-pixel bitmap.
        assertEquals(frame.width / 160f, canvas.scale)
        frame.draw(canvas)
        // A second draw without the clock moving reuses the same bitmap. Only advancing the clock
        // by 40 ms brings a new one.
        assertSame(first, canvas.drawn[1])
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        frame.draw(canvas)
        assertNotSame(first, canvas.drawn[2])
        assertTrue(first.isRecycled)
        // The blur script refuses radii above 25.
        assertNull(frame.blur(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888), 30f))

        // Replacing the content detaches the frame. After that, the last drawn bitmap is recycled,
        // and blur gives null even for an accepted radius.
        activity.setContentView(View(activity))
        assertTrue(canvas.drawn[2].isRecycled)
        assertNull(frame.blur(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888), 8f))
    }
}
