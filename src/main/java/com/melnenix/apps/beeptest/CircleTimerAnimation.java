/*
 * Runs a CircleTimerView countdown linearly: the remaining fraction of the animation sets both the
 * arc sweep and the seconds shown.
 */
package com.melnenix.apps.beeptest;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

class CircleTimerAnimation extends Animation {

    private CircleTimerView circleTimerView;

    CircleTimerAnimation(CircleTimerView circleTimerView){
        this.circleTimerView = circleTimerView;
        setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float disappearingInterpolatedTime = 1.0f - interpolatedTime;

        circleTimerView.setAngle(360f * disappearingInterpolatedTime);
        // Seconds are rounded up; with a 30000 ms duration, at 0.5 the view shows 15, and with 300
        // ms left it still shows 1.
        circleTimerView.setTime((int) Math.ceil(getDuration() * disappearingInterpolatedTime / 1000.0));
        circleTimerView.requestLayout();
    }
}
