/*
 * Draws a random triangle whose corners are chosen from fixed candidate points on a 0 to 100 grid,
 * scaled to the bonus image dimensions, plus lines fanning out from two of its corners. The
 * corners are shuffled into roles a, b and c. Then firstCount lines run from c to evenly spaced
 * points on side a to b, and secondCount lines run from a to points on side b to c. The path is
 * built once in the constructor, and onDraw only strokes it.
 */
package com.melnenix.apps.beeptest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.View;

import java.util.Random;

@SuppressLint("ViewConstructor")
public class TrianglePuzzleView extends View {
    private Path path;
    private Paint paint;
    private Context context;
    private int firstCount,secondCount;
    private static final String TAG = "TrianglePuzzleView";

    TrianglePuzzleView(Context context,int firstCount,int secondCount) {
        super(context);
        log("constructor");
        this.firstCount = firstCount;
        this.secondCount = secondCount;
        this.context = context;
        // The path is built before the paint but after the context field is set, because
        // generatePath reads resources through that field.
        generatePath();
        paint = new Paint();
        // Stroke width is 4 dp converted to pixels.
        paint.setStrokeWidth(4*this.context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
    }

    private void generatePath() {
        log("generatePath");
        path = new Path();
        // Grid values from 0 to 100 are multiplied by the dimension divided by 100, so 50 lands at
        // half the bonus image width or height.
        float widthScale = context.getResources().getDimension(R.dimen.bonusImageX)/100f;
        float heightScale = context.getResources().getDimension(R.dimen.bonusImageY)/100f;
        int[][] top = {{40,20},{50,20},{60,20}};
        int[][] left = {{20,70},{20,80},{20,90},{10,80},{30,80}};
        int[][] right = {{80,70},{80,80},{80,90},{70,80},{90,80}};

        Random rng = new Random();
        int nLeft = rng.nextInt(left.length), nTop = rng.nextInt(top.length), nRight = rng.nextInt(right.length);

        path.moveTo(left[nLeft][0]*widthScale,left[nLeft][1]*heightScale);
        path.lineTo(top[nTop][0]*widthScale,top[nTop][1]*heightScale);
        path.lineTo(right[nRight][0]*widthScale,right[nRight][1]*heightScale);
        path.close();

        int[][] triangleCoords = {left[nLeft],top[nTop],right[nRight]};
        // A Fisher-Yates shuffle, so any corner can become a, b or c and the fans come from a
        // random pair of corners.
        for (int i = triangleCoords.length-1; i > 0; i--) {
            int index = rng.nextInt(i + 1);
            // Simple swap
            int[] a = triangleCoords[index];
            triangleCoords[index] = triangleCoords[i];
            triangleCoords[i] = a;
        }

        int[] a = triangleCoords[0];
        int[] b = triangleCoords[1];
        int[] c = triangleCoords[2];

        for (int i = 1; i <= firstCount; i++) {
            // Points split side a to b into firstCount+1 equal parts. With a=(20,80), b=(50,20)
            // and firstCount=2, i=1 gives (30,60) and i=2 gives (40,40); a count of 0 adds no
            // lines.
            float x = a[0] + (b[0]-a[0]) * i / (firstCount+1f),y = a[1] + (b[1]-a[1]) * i / (firstCount+1f);
            path.moveTo(c[0]*widthScale,c[1]*heightScale);
            path.lineTo(x*widthScale,y*heightScale);
        }

        for (int i = 1; i <= secondCount; i++) {
            float x = b[0] + (c[0]-b[0]) * i / (secondCount+1f),y = b[1] + (c[1]-b[1]) * i / (secondCount+1f);
            // The second fan starts from corner a and ends on side b to c, split into
            // secondCount+1 equal parts in the same way.
            path.moveTo(a[0]*widthScale,a[1]*heightScale);
            path.lineTo(x*widthScale,y*heightScale);
        }
    }

    private void log(String text) {
        Log.w(TAG,text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path,paint);
    }
}
