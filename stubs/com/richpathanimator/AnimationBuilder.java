// Stand-in for RichPath's AnimationBuilder (com.richpathanimator): animates fill, stroke and trim of paths.
package com.richpathanimator;

import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.richpath.RichPath;

import java.util.ArrayList;
import java.util.List;

/**
 * start() runs one ValueAnimator over the duration: colours through ArgbEvaluator, trimPathEnd
 * linearly, each set on every non-null path. A duration of 0 sets the last values at once.
 */
public class AnimationBuilder {

    private static final String FILL = "fillColor";
    private static final String STROKE = "strokeColor";
    private static final String TRIM = "trimPathEnd";

    private final List<RichPath> paths = new ArrayList<>();
    private int[] fillColors;
    private int[] strokeColors;
    private float[] trimPathEnds;
    private long duration = 300;

    AnimationBuilder(RichPath[] paths) {
        if (paths != null) {
            for (RichPath path : paths) {
                if (path != null) {
                    this.paths.add(path);
                }
            }
        }
    }

    public AnimationBuilder fillColor(int... colors) {
        fillColors = colors;
        return this;
    }

    public AnimationBuilder strokeColor(int... colors) {
        strokeColors = colors;
        return this;
    }

    public AnimationBuilder trimPathEnd(float... values) {
        trimPathEnds = values;
        return this;
    }

    /**
     * Duration is the only option besides the three value setters; RichPath builders also offer
     * start delays, repeats and chaining to further paths.
     */
    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Returns nothing and keeps no ValueAnimator, so a started run cannot be cancelled; RichPath's
     * start returns a RichPathAnimator with cancel().
     */
    public void start() {
        if (paths.isEmpty()) {
            return;
        }
        if (duration <= 0) {
            for (RichPath path : paths) {
                if (has(fillColors)) {
                    path.setFillColor(fillColors[fillColors.length - 1]);
                }
                if (has(strokeColors)) {
                    path.setStrokeColor(strokeColors[strokeColors.length - 1]);
                }
                if (has(trimPathEnds)) {
                    path.setTrimPathEnd(trimPathEnds[trimPathEnds.length - 1]);
                }
            }
            return;
        }
        List<PropertyValuesHolder> holders = new ArrayList<>();
        if (has(fillColors)) {
            holders.add(PropertyValuesHolder.ofObject(FILL, new ArgbEvaluator(), boxed(fillColors)));
        }
        if (has(strokeColors)) {
            holders.add(PropertyValuesHolder.ofObject(STROKE, new ArgbEvaluator(), boxed(strokeColors)));
        }
        if (has(trimPathEnds)) {
            float[] values = trimPathEnds.length == 1
                    ? new float[] {trimPathEnds[0], trimPathEnds[0]} : trimPathEnds;
            holders.add(PropertyValuesHolder.ofFloat(TRIM, values));
        }
        if (holders.isEmpty()) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                holders.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(duration);
        // Always linear here; RichPath builders accept an interpolator chosen by the caller.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (RichPath path : paths) {
                    if (has(fillColors)) {
                        path.setFillColor((Integer) animation.getAnimatedValue(FILL));
                    }
                    if (has(strokeColors)) {
                        path.setStrokeColor((Integer) animation.getAnimatedValue(STROKE));
                    }
                    if (has(trimPathEnds)) {
                        path.setTrimPathEnd((Float) animation.getAnimatedValue(TRIM));
                    }
                }
            }
        });
        animator.start();
    }

    private static boolean has(int[] values) {
        return values != null && values.length > 0;
    }

    private static boolean has(float[] values) {
        return values != null && values.length > 0;
    }

    /** Boxed for ArgbEvaluator; a single colour is held for the whole run. */
    private static Object[] boxed(int[] colors) {
        if (colors.length == 1) {
            return new Object[] {colors[0], colors[0]};
        }
        Object[] boxed = new Object[colors.length];
        for (int i = 0; i < colors.length; i++) {
            boxed[i] = colors[i];
        }
        return boxed;
    }
}
