/*
 * Stand-in for ViewTooltip (com.github.florent37.viewtooltip), which no registry here serves:
 * the library's names for the members the app calls; not the library.
 */
package com.github.florent37.viewtooltip;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip: a text in a rounded box shown in a PopupWindow at one side of a view, hidden again after a
 * delay when auto-hide is on.
 */
public class ViewTooltip {

    /** The side of the view the tooltip is shown at. */
    public enum Position {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final View view;
    private boolean autoHide = true;
    private long duration = 4000;
    private int corner;
    private int textColor = 0xFFFFFFFF;
    private int color = 0xFF1976D2;
    private Position position = Position.BOTTOM;
    private String text = "";

    private ViewTooltip(View view) {
        this.view = view;
    }

    /** A tooltip for this view. */
    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    /** Whether to hide after ms milliseconds. */
    public ViewTooltip autoHide(boolean autoHide, long ms) {
        this.autoHide = autoHide;
        this.duration = ms;
        return this;
    }

    /** The box's corner radius in pixels. */
    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** The box's colour. */
    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    /** Does nothing while the view is not in a window. */
    public void show() {
        if (view.getWindowToken() == null) {
            return;
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                view.getResources().getDisplayMetrics());

        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);

        TextView label = new TextView(view.getContext());
        label.setText(text);
        label.setTextColor(textColor);
        label.setPadding(padding * 2, padding, padding * 2, padding);
        label.setBackground(background);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = label.getMeasuredWidth();
        int height = label.getMeasuredHeight();

        PopupWindow popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(false);

        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x;
        int y;
        switch (position) {
            case LEFT:
                x = location[0] - width;
                y = location[1] + (view.getHeight() - height) / 2;
                break;
            case RIGHT:
                x = location[0] + view.getWidth();
                y = location[1] + (view.getHeight() - height) / 2;
                break;
            case TOP:
                x = location[0] + (view.getWidth() - width) / 2;
                y = location[1] - height;
                break;
            default:
                x = location[0] + (view.getWidth() - width) / 2;
                y = location[1] + view.getHeight();
                break;
        }
        popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

        if (autoHide) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (popup.isShowing() && view.isAttachedToWindow()) {
                    popup.dismiss();
                }
            }, duration);
        }
    }
}
