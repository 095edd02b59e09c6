// Stand-in for the circle-progress library's ArcProgress widget: draws an open arc filled to the
// progress (0 to 100), with the bottom text below it.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    /**
     * This stub draws only the two arcs and the bottom text; the library's ArcProgress also draws
     * the progress number with its suffix inside the arc.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        arcPaint.setStrokeWidth(stroke);
        arcBounds.set(stroke, stroke, size - stroke, size - stroke);
        float start = 270f - ARC_ANGLE / 2f;

        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, start, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x1f, 0x3a, 0x93));
        canvas.drawArc(arcBounds, start, ARC_ANGLE * progress / 100f, false, arcPaint);

        textPaint.setTextSize(size / 12f);
        canvas.drawText(bottomText, size / 2f, size - stroke, textPaint);
    }
}
