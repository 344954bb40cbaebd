/*
 * Draws a blurred, low-resolution copy of a TextureView's current frame across this view. onDraw
 * samples the texture at 160 px width, keeping its aspect ratio, then blurs the sample with
 * RenderScript's intrinsic blur and stretches the result to the view's own size. The RenderScript
 * context and blur script exist only between onAttachedToWindow and onDetachedFromWindow, so blur
 * returns null outside that window. The last blurred bitmap is kept and redrawn on later draws
 * until a newer one replaces it.
 */
package com.bytedance.adsdk.lottie.model.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.TextureView;
import android.view.View;
import com.bytedance.adsdk.lottie.effect.blur.BlurParams;

public class VideoFrame extends View {

    private final TextureView textureView;

    /**
     * The -1 start value lets the first draw sample a frame right away.
     */
    private long lastFrameTime = -1;

    private final Matrix matrix;

    private RenderScript renderScript;

    private ScriptIntrinsicBlur blurScript;

    private Bitmap blurredBitmap = null;

    private final BlurParams blurParams;

    /**
     * Height of the sampled bitmap: a 640x360 texture gives scale 4 and height 90. It stays zero
     * until the texture has a positive width, and while it is zero nothing is sampled or drawn.
     */
    private int scaledHeight = 0;

    public VideoFrame(Context context, TextureView textureView, BlurParams blurParams) {
        super(context);
        this.textureView = textureView;
        this.matrix = new Matrix();
        this.blurParams = blurParams;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Grab and blur a new frame at most every 40 ms, downscaled to 160 px width
        if (elapsedRealtime - this.lastFrameTime >= 40) {
            this.lastFrameTime = elapsedRealtime;
            if (this.textureView != null && this.textureView.isAvailable()) {
                float scale = this.textureView.getWidth() / 160.0f;
                if (scale > 0.0f) {
                    this.scaledHeight = (int) (this.textureView.getHeight() / scale);
                }
                if (this.scaledHeight > 0) {
                    Bitmap bitmap = this.textureView.getBitmap(160, this.scaledHeight);
                    if (bitmap != null) {
                        // The previous result is recycled before being replaced. If blur returns
                        // null, blurredBitmap becomes null and nothing is drawn until a later
                        // frame blurs successfully.
                        if (this.blurredBitmap != null && !this.blurredBitmap.isRecycled()) {
                            this.blurredBitmap.recycle();
                        }
                        this.blurredBitmap = blur(bitmap, this.blurParams.blurRadius);
                        // The sample can be recycled here because blur writes its output into a
                        // separate bitmap.
                        bitmap.recycle();
                    }
                }
            }
        }
        // Scale the small blurred bitmap back up to the view size
        if (this.blurredBitmap != null && !this.blurredBitmap.isRecycled() && this.scaledHeight > 0) {
            canvas.save();
            this.matrix.reset();
            // A 1080x608 view with scaledHeight 90 gives scales of 6.75 and about 6.76.
            this.matrix.setScale(getWidth() / 160.0f, (float) getHeight() / this.scaledHeight);
            canvas.concat(this.matrix);
            canvas.drawBitmap(this.blurredBitmap, 0.0f, 0.0f, null);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any earlier instances are destroyed before new ones are created, so attaching again does
        // not keep two native contexts alive.
        if (this.renderScript != null) {
            this.renderScript.destroy();
        }
        if (this.blurScript != null) {
            this.blurScript.destroy();
        }
        this.renderScript = RenderScript.create(getContext());
        this.blurScript = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(this.renderScript));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.blurredBitmap != null && !this.blurredBitmap.isRecycled()) {
            this.blurredBitmap.recycle();
        }
        if (this.blurScript != null) {
            this.blurScript.destroy();
            this.blurScript = null;
        }
        if (this.renderScript != null) {
            this.renderScript.destroy();
            this.renderScript = null;
        }
    }

    /**
     * Leaves the input unchanged and returns null when RenderScript is not set up or any step
     * throws. One cause of a throw is a radius outside the intrinsic's allowed range of greater
     * than 0 up to 25.
     */
    public Bitmap blur(Bitmap bitmap, float radius) {
        Bitmap blurred = null;
        try {
            if (this.renderScript != null && this.blurScript != null) {
                Allocation input = Allocation.createFromBitmap(this.renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation output = Allocation.createTyped(this.renderScript, input.getType());
                this.blurScript.setRadius(radius);
                this.blurScript.setInput(input);
                this.blurScript.forEach(output);
                blurred = Bitmap.createBitmap(bitmap);
                output.copyTo(blurred);
                // Allocations hold native memory, so they are released once their pixels have been
                // copied out.
                output.destroy();
                input.destroy();
                return blurred;
            }
            return null;
        } catch (Throwable th) {
            th.printStackTrace();
            if (blurred != null) {
                blurred.recycle();
            }
            return null;
        }
    }
}
