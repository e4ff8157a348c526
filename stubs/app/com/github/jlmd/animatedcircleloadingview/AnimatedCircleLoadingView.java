// Stand-in for com.github.jlmd:AnimatedCircleLoadingView (not served by any registry): a circle with
// an arc turning around it once startDeterminate() is called.
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleLoadingView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private boolean started;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        arcPaint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(stroke);
        circlePaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Starts the loading animation; it may be called before layout, the view draws it once sized. */
    public void startDeterminate() {
        started = true;
        invalidate();
    }

    /** Once started, draws the circle and an arc going round it once a second, frame after frame. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!started) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (Math.min(getWidth(), getHeight()) - arcPaint.getStrokeWidth()) / 2;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(circle, circlePaint);
        canvas.drawArc(circle, (SystemClock.uptimeMillis() % 1000) * 0.36f - 90, 90, false, arcPaint);
        postInvalidateOnAnimation();
    }
}
