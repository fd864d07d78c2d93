package com.belrivio.implayer.model;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Slides a side panel in from the left (direction 0) or out to the left (direction 1), and sets
 * its visibility, which callers read afterwards: VISIBLE at once when sliding in, GONE when
 * sliding out ends. The GONE is also posted after the duration, so it holds where the animation
 * never runs (nothing drawn), unless a newer SlideAnimation was made for the same view meanwhile.
 */
public class SlideAnimation extends Animation {
    /** The newest SlideAnimation made for each view; older ones no longer change its visibility. */
    private static final Map<View, SlideAnimation> newest = new WeakHashMap<>();

    private final View target;
    protected final int direction;
    protected int width;
    protected int height;

    public SlideAnimation(View target, int durationMs, int direction) {
        this.target = target;
        this.direction = direction;
        setDuration(durationMs);
        newest.put(target, this);

        if (direction == 0) {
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

    /**
     * Moves the view by its own width: from off-screen left to its place when sliding in, and
     * the other way when sliding out.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float hidden = direction == 0 ? 1f - interpolatedTime : interpolatedTime;
        t.getMatrix().setTranslate(-hidden * width, 0);
    }
}
