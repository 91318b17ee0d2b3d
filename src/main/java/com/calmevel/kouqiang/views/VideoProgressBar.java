/*
 * Draws a translucent full ring as the track, then an opaque arc from the top whose sweep is
 * progress out of MAX_PROGRESS. setProgress stores the value, asks for a redraw and may call the
 * end listener. setCancel(true) resets the ring to empty.
 */
package com.calmevel.kouqiang.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring around the record button that fills clockwise with the recording progress.
 */
public class VideoProgressBar extends View {

    /**
     * The recorder ticks every 100 ms, so a full ring is 10 s.
     */
    public static final int MAX_PROGRESS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private OnProgressEndListener onProgressEndListener;

    public VideoProgressBar(Context context) {
        this(context, null);
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 4 dp, converted to pixels.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
    }

    public void setOnProgressEndListener(OnProgressEndListener onProgressEndListener) {
        this.onProgressEndListener = onProgressEndListener;
    }

    /**
     * Draws the progress; reaching MAX_PROGRESS calls the listener.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        // The listener is called on every call at or above MAX_PROGRESS, not only the first, so
        // ticks past the end call it again.
        if (progress >= MAX_PROGRESS && onProgressEndListener != null) {
            onProgressEndListener.onProgressEndListener();
        }
    }

    /**
     * @param cancel true empties the ring
     */
    public void setCancel(boolean cancel) {
        if (cancel) {
            progress = 0;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke, because the stroke is centred on the oval's edge
        // and would otherwise be clipped at the view's bounds.
        float half = paint.getStrokeWidth() / 2;
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(0x66FFFFFF);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2BB24C);
        // -90 degrees starts the arc at the top. The sweep is clamped, so values above the maximum
        // still draw a full ring. Progress 25 gives 360*25/100 = 90 degrees, a quarter.
        canvas.drawArc(oval, -90, 360f * Math.min(progress, MAX_PROGRESS) / MAX_PROGRESS, false, paint);
    }

    public interface OnProgressEndListener {
        void onProgressEndListener();
    }
}
