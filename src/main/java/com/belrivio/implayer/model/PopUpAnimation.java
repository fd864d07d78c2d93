package com.belrivio.implayer.model;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pops a panel in (mode 0: it grows from 80 % and fades in) or out (mode 1: the reverse), and sets
 * its visibility, which callers read afterwards: VISIBLE at once when popping in, GONE when
 * popping out ends. The GONE is also posted after the duration, so it holds where the animation
 * never runs (nothing drawn), unless a newer PopUpAnimation was made for the same view meanwhile.
 */
public class PopUpAnimation extends Animation {
    /** The newest PopUpAnimation made for each view; older ones no longer change its visibility. */
    private static final Map<View, PopUpAnimation> newest = new WeakHashMap<>();

    private final View target;
    private final int mode;
    private int width;
    private int height;

    public PopUpAnimation(View target, int durationMs, int mode) {
        this.target = target;
        this.mode = mode;
        setDuration(durationMs);
        newest.put(target, this);

        if (mode == 0) {
            target.setVisibility(View.VISIBLE);
        } else {
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideIfNewest();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            new Handler(Looper.getMainLooper()).postDelayed(this::hideIfNewest, durationMs);
        }
    }

    private void hideIfNewest() {
        if (newest.get(target) == this) {
            target.setVisibility(View.GONE);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }

    /** Scales about the centre between 80 % and full size, and fades between 0 and 1. */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float shown = mode == 0 ? interpolatedTime : 1f - interpolatedTime;
        float scale = 0.8f + 0.2f * shown;
        t.getMatrix().setScale(scale, scale, width / 2f, height / 2f);
        t.setAlpha(shown);
    }
}
