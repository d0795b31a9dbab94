// Stand-in for RichPath's RichPath (com.richpath): one <path> of a vector, with its colours and trim.
package com.richpath;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

/**
 * A Path with fill colour, stroke colour and width, and trimPathEnd (the visible fraction of its
 * length, 0 to 1). Each setter redraws the RichPathView holding it.
 */
public class RichPath extends Path {

    private int fillColor = Color.TRANSPARENT;
    private int strokeColor = Color.TRANSPARENT;
    private float strokeWidth;
    /**
     * Trim always starts at 0 here; RichPath also has trimPathStart and trimPathOffset.
     */
    private float trimPathEnd = 1f;
    private RichPathView view;

    RichPath(Path src) {
        super(src);
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        redraw();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        redraw();
    }

    public float getTrimPathEnd() {
        return trimPathEnd;
    }

    public void setTrimPathEnd(float trimPathEnd) {
        this.trimPathEnd = trimPathEnd;
        redraw();
    }

    /**
     * Package-private here, where RichPath has a public setStrokeWidth; this setter also does not
     * redraw.
     */
    void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    void setView(RichPathView view) {
        this.view = view;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Draws the visible part in viewport coordinates (the canvas is already scaled). */
    void draw(Canvas canvas, Paint paint) {
        Path visible = visiblePart();
        if (visible == null) {
            return;
        }
        if (Color.alpha(fillColor) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawPath(visible, paint);
        }
        if (Color.alpha(strokeColor) != 0 && strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawPath(visible, paint);
        }
    }

    /** The whole path, the first trimPathEnd of its length (over all contours), or null for none. */
    private Path visiblePart() {
        if (trimPathEnd >= 1f) {
            return this;
        }
        if (trimPathEnd <= 0f) {
            return null;
        }
        float total = 0;
        PathMeasure measure = new PathMeasure(this, false);
        do {
            total += measure.getLength();
        } while (measure.nextContour());

        float remaining = total * trimPathEnd;
        Path part = new Path();
        measure = new PathMeasure(this, false);
        do {
            float length = measure.getLength();
            measure.getSegment(0, Math.min(length, remaining), part, true);
            remaining -= length;
        } while (remaining > 0 && measure.nextContour());
        part.setFillType(getFillType());
        return part;
    }
}
