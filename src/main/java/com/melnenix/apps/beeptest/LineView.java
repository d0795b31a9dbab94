/*
 * Draws one or more stroked paths, each in its own colour with a glow of the same colour, and can
 * reveal each one only up to a fraction of its length. addPath stores the path, a PathMeasure of
 * it and a recoloured copy of the base paint in three lists kept aligned by index. drawPathsSim
 * replaces each stored path with its leading segment and requests a redraw; onDraw strokes every
 * stored path with its paint.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineView extends View {
    private ArrayList <Path> pathList;
    private ArrayList <PathMeasure> pathmeasureList;
    private ArrayList <Paint> paintList;
    private Paint paint;
    private float dp;

    private static final String TAG = "LineView";

    private void log(String msg){
        android.util.Log.w(TAG, msg);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context,attrs);

        log("Constructor");

        paint = new Paint();
        paint.setColor(Color.BLACK);

        // The stroke is 5 dp in pixels, e.g. density 2 gives 10 px; the glow radius uses the same
        // size.
        dp = context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(5f * dp);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.BUTT);

        paint.setAntiAlias(true);
        paint.setShadowLayer(5f * dp, 0, 0, Color.BLACK);

        pathmeasureList = new ArrayList<>();
        pathList = new ArrayList<>();
        paintList = new ArrayList<>();
    }

    public void addPath(Path path, int colorId) {
        log("addPath3");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            path.rLineTo(0, 0);

        pathList.add(path);
        PathMeasure pathMeasure = new PathMeasure(path,false);
        pathmeasureList.add(pathMeasure);

        // Copying the base paint keeps the stroke settings while the colour and glow come from the
        // colour resource.
        Paint tmpPaint = new Paint(paint);
		tmpPaint.setColor(getContext().getResources().getColor(colorId));
		tmpPaint.setShadowLayer(5f * dp, 0, 0, getContext().getResources().getColor(colorId));
		paintList.add(tmpPaint);
    }

    public void drawPathsSim (float value) { //0<=value<=1
        for (int iPath = 0; iPath < pathList.size(); iPath++) {
            PathMeasure pathMeasure = pathmeasureList.get(iPath);
            // Measures are taken from the paths as added, so fractions always apply to the full
            // original length even after pathList entries are replaced, e.g. length 1000 and value
            // 0.25 keep 0 to 250.
            float length = pathMeasure.getLength();
            Path tmpPath = new Path();
            pathMeasure.getSegment(0, length * value, tmpPath, true);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                tmpPath.rLineTo(0, 0);

            pathList.set(iPath, tmpPath);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < pathList.size(); i++) {
            Path path = pathList.get(i);
            Paint tmpPaint = paintList.get(i);
            canvas.drawPath(path, tmpPaint);
        }
    }
}
