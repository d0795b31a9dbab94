/*
 * Eases progress along a centred cubic, fast at both ends and pausing at halfway.
 */
package com.melnenix.apps.beeptest;

import android.view.animation.Interpolator;

class HesitateInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float f = 2 * input - 1f;
        // E.g. 0.5 maps to 0.5, 0 to 0, 1 to 1.
        return 0.5f * (f * f * f + 1);
    }
}
