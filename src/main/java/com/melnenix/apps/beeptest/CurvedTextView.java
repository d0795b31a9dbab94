/*
 * Draws a string along a Path and, once addLine has been called, also strokes the path itself. The
 * constructor sets a default text, a short arc path and a white font; the setters swap the text,
 * path, color or all inputs at once and ask for a redraw.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CurvedTextView extends View {

    private static final String TAG = "CurvedTextView";
    private String text;
    private Paint mPaintText, linePaint;
    private Path path;
    private float HOffset, VOffset;
    private Boolean line;

    public CurvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        log("Constructor");
        text = getResources().getString(R.string.takethetest);
        path = new Path();
        RectF oval = new RectF(0, 200, 200, 0);
        // The default path is an arc that sweeps 18 degrees from the -180 degree point of the
        // oval.
        path.addArc(oval, -180, 18);

        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(Color.WHITE);
        float mTextSizePixels = 35 * getContext().getResources().getDisplayMetrics().density;
        mPaintText.setTextSize(mTextSizePixels);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/IndieFlower.ttf");
        mPaintText.setTypeface(mTypeface);

        HOffset = 0;
        VOffset = 0;
        line = false;
    }

    private void log(String message){
        Log.w(TAG, message);
    }

    public void setText(String input){
        log("setText");
        text = input;
        invalidate();
    }

    public void setPath(Path input){
        log("setPath");
        path = input;
        invalidate();
    }

    /**
     * Color goes to both the text and the line paint.
     */
    public void setColor(int color){
        log("setColor");
        mPaintText.setColor(color);
        linePaint.setColor(color);
        invalidate();
    }

    /**
     * The given Paint replaces the text paint object itself, so later setColor calls change that
     * caller's Paint; the line paint keeps its own settings. The previous path object is reset
     * before it is replaced, so a Path passed earlier through setPath ends up empty.
     */
    public void setInputs(String input, Path inputPath, float inputHOffset, float inputVOffset, Paint inputPaint){
        log("setInputs3");
        text = input;
        path.reset();
        path = inputPath;
        HOffset = inputHOffset;
        VOffset  = inputVOffset;
        mPaintText = inputPaint;
        invalidate();
    }

    /**
     * Only sets the flag without invalidating, so the line first shows on the next redraw.
     */
    public void addLine(){
        log("addLine");
        line = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // HOffset moves the text along the path, and VOffset moves it across the path, with
        // positive values going below.
        canvas.drawTextOnPath(text, path, HOffset, VOffset, mPaintText);

        if (line){
            // The line is drawn after the text, so it is painted over any glyphs it crosses.
            canvas.drawPath(path, linePaint);
        }
    }
}
