// Stand-in for RichPath's RichPathView (com.richpath): draws a vector drawable's paths one by one.
package com.richpath;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads the drawable named by the layout attribute app:vector (declared by the app as
 * declare-styleable RichPathView) and keeps each of its <path> elements, in document order, as a
 * RichPath: pathData, fillColor, strokeColor, strokeWidth and fillType are read, and <group>
 * translate/scale/rotate are applied to the path. The viewport is drawn scaled to fit the view,
 * centred, keeping its aspect ratio.
 */
public class RichPathView extends View {

    private static final String TAG = "RichPathView";

    private final List<RichPath> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float viewportWidth;
    private float viewportHeight;
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    public RichPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int vectorId = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Matched by local name in any namespace, so android:vector counts too; RichPath
                // reads it through its styleable.
                if ("vector".equals(attrs.getAttributeName(i))) {
                    vectorId = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        if (vectorId != 0) {
            loadVector(vectorId);
        }
    }

    /** The first path, or null when the vector has none. */
    public RichPath findFirstRichPath() {
        return findRichPathByIndex(0);
    }

    /** The path at this index in document order, or null when out of range. */
    public RichPath findRichPathByIndex(int index) {
        if (index < 0 || index >= paths.size()) {
            return null;
        }
        return paths.get(index);
    }

    /**
     * Errors are only logged, keeping the paths read so far; no public method loads another
     * drawable, as RichPathView's setVectorDrawable does in RichPath.
     */
    private void loadVector(int id) {
        float density = getResources().getDisplayMetrics().density;
        Deque<Matrix> groups = new ArrayDeque<>();
        groups.push(new Matrix());
        XmlResourceParser parser = getResources().getXml(id);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("vector".equals(tag)) {
                        viewportWidth = floatAttr(parser, "viewportWidth", 0);
                        viewportHeight = floatAttr(parser, "viewportHeight", 0);
                        intrinsicWidth = Math.round(floatAttr(parser, "width", -1) * density);
                        intrinsicHeight = Math.round(floatAttr(parser, "height", -1) * density);
                    } else if ("group".equals(tag)) {
                        groups.push(groupMatrix(parser, groups.peek()));
                    } else if ("path".equals(tag)) {
                        // Only the attributes readPath lists are kept; fillAlpha, strokeAlpha,
                        // line caps and joins and trim attributes in the XML are ignored, which
                        // RichPath reads.
                        paths.add(readPath(parser, groups.peek()));
                    }
                } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                    groups.pop();
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read vector drawable " + id, e);
        } finally {
            parser.close();
        }
    }

    private RichPath readPath(XmlResourceParser parser, Matrix matrix) {
        Path parsed = null;
        String data = stringAttr(parser, "pathData");
        if (data != null) {
            try {
                parsed = PathParser.createPathFromPathData(data);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot parse pathData " + data, e);
            }
        }
        RichPath path = new RichPath(parsed != null ? parsed : new Path());
        path.transform(matrix);
        if ("evenOdd".equals(stringAttr(parser, "fillType"))) {
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        path.setFillColor(colorAttr(parser, "fillColor"));
        path.setStrokeColor(colorAttr(parser, "strokeColor"));
        path.setStrokeWidth(floatAttr(parser, "strokeWidth", 0));
        path.setView(this);
        return path;
    }

    private static Matrix groupMatrix(XmlResourceParser parser, Matrix parent) {
        float pivotX = floatAttr(parser, "pivotX", 0);
        float pivotY = floatAttr(parser, "pivotY", 0);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-pivotX, -pivotY);
        matrix.postScale(floatAttr(parser, "scaleX", 1), floatAttr(parser, "scaleY", 1));
        matrix.postRotate(floatAttr(parser, "rotation", 0));
        matrix.postTranslate(floatAttr(parser, "translateX", 0) + pivotX,
                floatAttr(parser, "translateY", 0) + pivotY);
        matrix.postConcat(parent);
        return matrix;
    }

    /** Index of the attribute with this local name (any namespace), or -1. */
    private static int indexOf(XmlResourceParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return i;
            }
        }
        return -1;
    }

    private String stringAttr(XmlResourceParser parser, String name) {
        int i = indexOf(parser, name);
        if (i < 0) {
            return null;
        }
        int res = parser.getAttributeResourceValue(i, 0);
        return res != 0 ? getResources().getString(res) : parser.getAttributeValue(i);
    }

    /** A number, ignoring a unit suffix such as "dp" or "dip"; def when absent or unreadable. */
    private static float floatAttr(XmlResourceParser parser, String name, float def) {
        int i = indexOf(parser, name);
        if (i < 0) {
            return def;
        }
        String value = parser.getAttributeValue(i);
        try {
            return Float.parseFloat(value.replaceAll("[a-zA-Z]+$", ""));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A colour resource, a literal #RGB/#ARGB/#RRGGBB/#AARRGGBB or a decimal int; 0 when absent. */
    private int colorAttr(XmlResourceParser parser, String name) {
        int i = indexOf(parser, name);
        if (i < 0) {
            return 0;
        }
        int res = parser.getAttributeResourceValue(i, 0);
        if (res != 0) {
            return ContextCompat.getColor(getContext(), res);
        }
        String value = parser.getAttributeValue(i);
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 3 || hex.length() == 4) {
                    StringBuilder doubled = new StringBuilder();
                    for (char c : hex.toCharArray()) {
                        doubled.append(c).append(c);
                    }
                    hex = doubled.toString();
                }
                long color = Long.parseLong(hex, 16);
                return hex.length() == 6 ? (int) (0xFF000000L | color) : (int) color;
            }
            return (int) Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(intrinsicWidth, widthMeasureSpec),
                resolveSize(intrinsicHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (paths.isEmpty() || viewportWidth <= 0 || viewportHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min(width / viewportWidth, height / viewportHeight);
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - viewportWidth * scale) / 2,
                getPaddingTop() + (height - viewportHeight * scale) / 2);
        canvas.scale(scale, scale);
        for (RichPath path : paths) {
            path.draw(canvas, paint);
        }
        canvas.restore();
    }
}
