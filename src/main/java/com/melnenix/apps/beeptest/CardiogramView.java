/*
 * Draws a glowing cardiogram-style trace as up to three paths: a main path and an end path with
 * one paint, and a middle pulse segment with a second paint. Callers set the width with
 * setDimensions, then feed a path and a progress value. changePath replaces only the main path,
 * while pulsePath splits a path into three parts by fraction of its length. Each call sets a
 * horizontal gradient on the paints whose bright head moves right as progress grows, then
 * invalidates so onDraw repaints.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CardiogramView extends View {
    private Paint paint;
    private Paint pulsepaint;
    private Path path;
    private Path pulsepath;
    private Path endpath;
    /**
     * Width used to place the gradient; it stays 0 until setDimensions is called, so that call
     * must come before any path update.
     */
    private float vW;
    private static final String TAG = "CardiogramView";

    public CardiogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        log("Constructor");
        paint = new Paint();
        pulsepaint = new Paint();
        paint.setColor(Color.WHITE);
        float density = context.getResources().getDisplayMetrics().density;
        // Stroke width in pixels from 5 dp, e.g. 10 px at density 2; the shadow radius uses the
        // same value to give the line a glow.
        float strokeWidth = 5 * density;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setShadowLayer(strokeWidth, 0f, 0f, Color.WHITE);
        pulsepaint.setColor(Color.WHITE);
        pulsepaint.setStrokeWidth(strokeWidth);
        pulsepaint.setStyle(Paint.Style.STROKE);
        pulsepaint.setStrokeJoin(Paint.Join.ROUND);
        pulsepaint.setStrokeCap(Paint.Cap.BUTT);
        pulsepaint.setAntiAlias(true);
        pulsepaint.setShadowLayer(strokeWidth, 0f, 0f, Color.WHITE);
        path = new Path();
        pulsepath = new Path();
        endpath = new Path();
    }

    private void log(String message){
        Log.w(TAG, message);
    }

    /**
     * Leaves pulsepath and endpath untouched, so segments from an earlier pulsePath keep being
     * drawn until clearPath.
     */
    public void changePath(Path path, float progress) {
        this.path.reset();
        int startX;
        int endX;
        this.path.addPath(path);

        int colors[] = {getResources().getColor(R.color.tpwhite),Color.WHITE,getResources().getColor(R.color.tpwhite)};
        // The colour ramps from translucent to solid white at 0.9999 and then drops sharply back,
        // giving a bright head with a fading tail. CLAMP paints the translucent end colour beyond
        // both ends.
        float position[] = {0, 0.9999f, 1};
        // The ramp always spans half the width. Example vW 1000: progress 0 gives -500..0, 0.5
        // gives 250..750, and 1 gives 1000..1500, so the head reaches the right edge at progress
        // 2/3.
        startX = Math.round(((3 * progress) - 1) * vW / 2);
        endX = Math.round(3 * vW * progress / 2);
        LinearGradient linearGradient = new LinearGradient(startX, 0, endX, 0, colors, position, Shader.TileMode.CLAMP);

        paint.setShader(linearGradient);
        invalidate();
    }

    /**
     * Same gradient as the other overload, but alphaColor and baseColor are colour resource ids
     * for the head and the rest.
     */
    public void changePath(Path path, float progress, int alphaColor, int baseColor) {
        this.path.reset();
        int startX;
        int endX;
        this.path.addPath(path);
        Resources resources = this.getContext().getResources();
        int headColor = resources.getColor(alphaColor);
        int restColor = resources.getColor(baseColor);

        int colors[] = {restColor, headColor, restColor};
        float position[] = {0, 0.9999f, 1};
        startX = Math.round(((3 * progress) - 1) * vW / 2);
        endX = Math.round(3 * vW * progress / 2);
        LinearGradient linearGradient = new LinearGradient(startX, 0, endX, 0, colors, position, Shader.TileMode.CLAMP);

        paint.setShader(linearGradient);
        invalidate();
    }

    /**
     * startpoint and endpoint are fractions of the path length. Example: length 200, 0.4 and 0.6
     * give segments 0-80, 80-120 and 120-200. The middle one gets the orange pulse paint, and both
     * paints share the same gradient placement.
     */
    public void pulsePath(Path path, float progress, float startpoint, float endpoint){
        this.path.reset();
        pulsepath.reset();
        endpath.reset();

        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        float start = startpoint*length;
        float end = endpoint*length;
        pathMeasure.getSegment(0, start, this.path, true);
        pathMeasure.getSegment(start, end, pulsepath, true);
        pathMeasure.getSegment(end, length, endpath, true);

        //On API 19 and below, append a zero-length line to each segment
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.path.rLineTo(0,0);
            pulsepath.rLineTo(0, 0);
            endpath.rLineTo(0, 0);
        }

        int colors[] = {getResources().getColor(R.color.tpwhite),Color.WHITE,getResources().getColor(R.color.tpwhite)};
        int pulsecolors[] = {getResources().getColor(R.color.tporange),getResources().getColor(R.color.orange),getResources().getColor(R.color.tporange)};
        float position[] = {0, 0.9999f, 1};
        int startX = Math.round(((3 * progress) - 1) * vW / 2);
        int endX = Math.round(3 * vW * progress / 2);

        LinearGradient linearGradient = new LinearGradient(startX, 0, endX, 0, colors, position, Shader.TileMode.CLAMP);
        LinearGradient pulseLinearGradient = new LinearGradient(startX, 0, endX, 0, pulsecolors, position, Shader.TileMode.CLAMP);

        paint.setShader(linearGradient);
        pulsepaint.setShader(pulseLinearGradient);
        invalidate();
    }

    /**
     * Empties all three paths so the next onDraw draws nothing.
     */
    public void clearPath() {
        log("clearPath");
        path.reset();
        pulsepath.reset();
        endpath.reset();
        invalidate();
    }

    public void setDimensions(float dimension) {
        log("setDimensions");
        vW = dimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw order puts the pulse over the main path and the end path last.
        canvas.drawPath(path, paint);
        canvas.drawPath(pulsepath, pulsepaint);
        canvas.drawPath(endpath, paint);
    }
}
