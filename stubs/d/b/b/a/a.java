/*
 * Stand-in for ViewTooltip (obfuscated d.b.b.a.a), which no registry here serves.
 * The obfuscated class and member names the app calls. Not the library.
 */
package d.b.b.a;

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
public class a {

    /** Position: the side of the view the tooltip is shown at. */
    public enum i_2 {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private final View view;
    private boolean autoHide = true;
    private long duration = 4000;
    private int corner;
    private int textColor = 0xFFFFFFFF;
    private int color = 0xFF1976D2;
    private i_2 position = i_2.BOTTOM;
    private String text = "";

    private a(View view) {
        this.view = view;
    }

    /** on: a tooltip for this view. */
    public static a h(View view) {
        return new a(view);
    }

    /** autoHide: whether to hide after ms milliseconds. */
    public a c(boolean autoHide, long ms) {
        this.autoHide = autoHide;
        this.duration = ms;
        return this;
    }

    /** corner: the box's corner radius in pixels. */
    public a e(int corner) {
        this.corner = corner;
        return this;
    }

    /** textColor. */
    public a l(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** color: the box's colour. */
    public a d(int color) {
        this.color = color;
        return this;
    }

    /** position. */
    public a i(i_2 position) {
        this.position = position;
        return this;
    }

    /** text. */
    public a k(String text) {
        this.text = text;
        return this;
    }

    /** show: does nothing while the view is not in a window. */
    public void j() {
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
