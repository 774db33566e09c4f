/*
 * A view that fills a rectangle in the accent colour from its left edge, as wide as the stored
 * percent of its width.
 */
package com.talrivel.music.abb.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrivel.music.abb.R;

/**
 * A thin progress line: the left progress percent of its width is filled.
 */
public class LineProgress extends View {
    private final Paint paint = new Paint();
    private int progress;

    public LineProgress(Context context) {
        this(context, null);
    }

    public LineProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(int progress) {
        // Clamped, so 150 draws as 100 and -5 as 0; invalidate asks for a redraw with the new
        // value.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps fractions: a width of 300 at 40% fills 0 to 120 px, over the full
        // view height.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
