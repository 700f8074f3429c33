/* Stand-in for MPAndroidChart's Easing: the easing curves of chart animations, written for this project. */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Easing curves for chart animations.
 */
public class Easing {

    /**
     * Only one curve; the library's enum has many.
     */
    public enum EasingOption implements TimeInterpolator {
        /** Accelerates over the first half, decelerates over the second. */
        EaseInOutQuad {
            @Override
            public float getInterpolation(float t) {
                return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
            }
        }
    }
}
