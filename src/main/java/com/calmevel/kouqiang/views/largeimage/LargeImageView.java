/*
 * Every image source funnels into show, which stores the drawable and its size and resets zoom and
 * position. The gesture callbacks from onTouchEvent change scale or offsets, and every change is
 * followed by fitOffsets and then invalidate. onDraw maps image pixels to view pixels by the
 * view's width times scale over the image width. For a decoder factory, the image is decoded once
 * with power-of-two sampling, but the original size is kept, so the sampled bitmap is stretched to
 * that size when drawn.
 */
package com.calmevel.kouqiang.views.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.calmevel.kouqiang.views.largeimage.factory.BitmapDecoderFactory;

import java.io.IOException;

/**
 * Shows an image fitted to the view's width; drag scrolls, pinch zooms (1x to 5x of the fitted
 * size) and a tap performs click. Images from a decoder factory are decoded once, sampled down to
 * at most 2048 x 4096 pixels.
 */
public class LargeImageView extends View implements ILargeImageView {

    /**
     * Upper zoom limit relative to the fitted width. The lower limit of 1 is applied in onScale
     * and setScale.
     */
    private static final float MAX_SCALE = 5f;

    private Drawable drawable;
    private int imageWidth;
    private int imageHeight;
    /**
     * True only after a decoder-factory image finishes. setImageDrawable clears it, including when
     * a placeholder is shown.
     */
    private boolean loaded;
    /**
     * 1 means the image width equals the view width, so the shown width is getWidth()*scale.
     */
    private float scale = 1f;
    // Top-left corner of the image in view coordinates.
    private float offsetX;
    private float offsetY;
    private BlockImageLoader.OnImageLoadListener onImageLoadListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LargeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector go on to report the scroll and tap
                // of this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are previous minus current position, so subtracting them moves the
                // image with the finger.
                offsetX -= distanceX;
                offsetY -= distanceY;
                fitOffsets();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Zooms about the fingers' focus point.
                float ratio = newScale / scale;
                // From scale 1 to 2 with focus x 100 and offsetX 0, ratio is 2 and offsetX becomes
                // 100-(100-0)*2 = -100. The image point under the finger stays at x 100.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * ratio;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * ratio;
                scale = newScale;
                fitOffsets();
                invalidate();
                return true;
            }
        });
    }

    @Override
    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public BlockImageLoader.OnImageLoadListener getOnImageLoadListener() {
        return onImageLoadListener;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public boolean hasLoad() {
        return loaded;
    }

    @Override
    public void setImage(@DrawableRes int resId) {
        setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void setImage(Bitmap bm) {
        setImageDrawable(new BitmapDrawable(getResources(), bm));
    }

    @Override
    public void setImage(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void setImage(BitmapDecoderFactory bitmapDecoderFactory) {
        setImage(bitmapDecoderFactory, null);
    }

    @Override
    public void setImage(BitmapDecoderFactory bitmapDecoderFactory, Drawable drawable) {
        // The placeholder is shown at once, and loaded stays false until the decode below
        // succeeds.
        if (drawable != null) {
            setImageDrawable(drawable);
        }
        try {
            // make may throw IOException, which the catch below turns into onLoadFail. The
            // listener gets the full size before decoding starts.
            BitmapRegionDecoder decoder = bitmapDecoderFactory.make();
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            if (onImageLoadListener != null) {
                onImageLoadListener.onLoadImageSize(width, height);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the integer-divided size fits 2048 wide and 4096 high.
            // For 5000x3000 this goes 5000 to 2500 to 1250 wide, stopping at inSampleSize 4.
            while (width / options.inSampleSize > 2048 || height / options.inSampleSize > 4096) {
                options.inSampleSize *= 2;
            }
            // Decodes the whole image as one region. The decoder is recycled right after because
            // only this bitmap is kept.
            Bitmap bitmap = decoder.decodeRegion(new Rect(0, 0, width, height), options);
            decoder.recycle();
            if (bitmap == null) {
                // A null result goes through the same catch as a failed open, so the listener
                // hears of it as a failure.
                throw new IOException("Cannot decode image");
            }
            // Passes the original size, not the sampled bitmap's, so zoom math and draw bounds use
            // the original dimensions.
            show(new BitmapDrawable(getResources(), bitmap), width, height);
            loaded = true;
            if (onImageLoadListener != null) {
                onImageLoadListener.onBlockImageLoadFinished();
            }
        } catch (IOException e) {
            if (onImageLoadListener != null) {
                onImageLoadListener.onLoadFail(e);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        loaded = false;
        // The drawable must not be null. A drawable without an intrinsic size reports -1, and then
        // fitOffsets and onDraw do nothing.
        show(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Override
    public void setOnImageLoadListener(BlockImageLoader.OnImageLoadListener onImageLoadListener) {
        this.onImageLoadListener = onImageLoadListener;
    }

    @Override
    public void setScale(float initScale) {
        // Clamps into 1 to MAX_SCALE: 8 becomes 5 and 0.5 becomes 1. The offsets are re-fitted,
        // not reset.
        scale = Math.max(1f, Math.min(MAX_SCALE, initScale));
        fitOffsets();
        invalidate();
    }

    private void show(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        imageWidth = width;
        imageHeight = height;
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        fitOffsets();
        invalidate();
    }

    /**
     * Keeps the image over the view, centering it along a side where it is smaller than the view.
     */
    private void fitOffsets() {
        // Skips the work when there is no image, which also keeps the division below off a zero
        // width.
        if (imageWidth <= 0 || imageHeight <= 0) return;
        float width = getWidth() * scale;
        // Height follows the aspect ratio: a view 1000 wide and a 2000x4000 image at scale 1 give
        // 1000x2000.
        float height = width * imageHeight / imageWidth;
        // Continuing that example with a view 1500 high: the width fits, so offsetX is 0. The
        // height 2000 exceeds 1500, so offsetY is clamped into -500..0. A side smaller than the
        // view is centred instead.
        offsetX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, offsetX));
        offsetY = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(0, offsetY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the size is 0, so offsets set then are recomputed once the real
        // size is known.
        fitOffsets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null || imageWidth <= 0 || imageHeight <= 0) return;
        // With a view 1000 wide, an image 2000 wide and scale 2, one image pixel is drawn as 1.0
        // view pixel.
        float pixelScale = getWidth() * scale / imageWidth;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(pixelScale, pixelScale);
        drawable.setBounds(0, 0, imageWidth, imageHeight);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        return true;
    }
}
