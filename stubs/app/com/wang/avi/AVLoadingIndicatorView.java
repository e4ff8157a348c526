// Stand-in for com.wang.avi:library (not served by any registry): AVLoadingIndicatorView, a loading
// indicator of three pulsing dots in the theme's accent colour, shown and hidden with a fade.
package com.wang.avi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
    }

    /** Fades the indicator in and makes it VISIBLE. */
    public void smoothToShow() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f);
    }

    /** Fades the indicator out, then makes it GONE. */
    public void smoothToHide() {
        animate().cancel();
        animate().alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    /** Makes the indicator GONE at once, opaque again for when it is next made visible. */
    public void hide() {
        animate().cancel();
        setVisibility(GONE);
        setAlpha(1f);
    }

    /** wrap_content gives 48 dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * Draws three dots in a row that swell and shrink in turn. Each draw asks for the next frame,
     * so the dots move whenever the view is visible, however it was made so.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float radius = Math.min(step, getHeight()) * 0.4f;
        double phase = Math.PI * (SystemClock.uptimeMillis() % 750) / 750;
        for (int i = 0; i < 3; i++) {
            float scale = 0.3f + 0.7f * (float) Math.abs(Math.sin(phase - i * 0.6));
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius * scale, paint);
        }
        postInvalidateOnAnimation();
    }
}
