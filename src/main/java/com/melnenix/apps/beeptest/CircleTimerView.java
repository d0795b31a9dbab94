/*
 * Draws a countdown dial: a white filled circle, a gold arc stroked clockwise from the top that
 * spans angle degrees, and time centered as text. setAngle and setTime only store values and don't
 * redraw, so the caller has to trigger the refresh after setting them.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CircleTimerView extends View {

    private static final String TAG = "CircleTimerView";
    /**
     * On the canvas 0 degrees points right and angles grow clockwise, so 270 is the top of the
     * circle.
     */
    private static final int START_ANGLE_POINT = 270;
    private Paint paint, textPaint, circlePaint;
    private RectF rect;
    private float strokeWidth;
    private float angle;
    private int time;

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        log("Constructor");
        // 5 dp in pixels; the arc rect is inset by half of this below so the stroke stays inside
        // the view.
        strokeWidth = 5f * context.getResources().getDisplayMetrics().density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(ContextCompat.getColor(context, R.color.gold));

        circlePaint = new Paint();
        circlePaint.setStrokeWidth(0f);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float mTextSizePixels = 25 * getContext().getResources().getDisplayMetrics().density;
        textPaint.setTextSize(mTextSizePixels);
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/NovaMono.ttf");
        textPaint.setTypeface(mTypeface);

        rect = new RectF();
        // These values are shown until an animation first sets them.
        angle = 200;
        time = 30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        log("onDraw");

        super.onDraw(canvas);

        int x = getWidth();
        int y = getHeight();
        int textxpos = x / 2;
        // Shifting the baseline by half of descent plus ascent centers the glyphs vertically,
        // since ascent is negative; ascent -50 and descent 12 put the baseline 19 px below the
        // center.
        int textypos = (int) (y / 2 - ((textPaint.descent() + textPaint.ascent()) / 2));

        rect.set(strokeWidth / 2, strokeWidth / 2, x - strokeWidth / 2, y - strokeWidth / 2);
        // The radius is half the width, so the circle spans the view horizontally.
        canvas.drawCircle(0.5f * x, 0.5f * y, 0.5f * x, circlePaint);
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);

        canvas.drawText(Integer.toString(time), textxpos, textypos, textPaint);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setTime(int time){
        this.time = time;
    }

    private void log(String message){
        Log.w(TAG, message);
    }
}
