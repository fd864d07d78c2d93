package com.belrivio.implayer.model;

import android.view.View;
import android.view.animation.Transformation;

/**
 * Pops a panel in (mode 0) or out (mode 1) by scaling it about its centre, with SlideAnimation's
 * visibility rules: VISIBLE at once when popping in, GONE when popping out ends.
 */
public class PopUpAnimation extends SlideAnimation {

    public PopUpAnimation(View target, int durationMs, int mode) {
        super(target, durationMs, mode);
    }

    /** Grows the view from nothing to full size when popping in, and shrinks it when popping out. */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float scale = direction == 0 ? interpolatedTime : 1f - interpolatedTime;
        t.getMatrix().setScale(scale, scale, width / 2f, height / 2f);
        t.setAlpha(scale);
    }
}
