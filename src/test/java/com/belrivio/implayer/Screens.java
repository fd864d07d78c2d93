package com.belrivio.implayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.im.ghost.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts screens the way the launcher does and waits for background work. */
final class Screens {

    private Screens() {
    }

    /** Fills the launcher's form (pairs of edit id and text), clicks a button, returns the intent it started. */
    static Intent fromLauncher(int buttonId, Object... fields) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) main.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the clock moves on by ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper (and lets the clock run) until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The first view under root that shows this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text shown in a view (a grid cell's or row's label). */
    static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = label(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    static void waitForToast(String prefix) {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    }

    /** Fills a screen's NAS form and clicks its save button (which scans the server). */
    static void scanNas(Activity activity, String host, String domain, String user, String password) {
        ((EditText) activity.findViewById(R.id.newHostNameEdit)).setText(host);
        ((EditText) activity.findViewById(R.id.newNasDomainEdit)).setText(domain);
        ((EditText) activity.findViewById(R.id.newNasUsernameEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.newNasPasswordEdit)).setText(password);
        activity.findViewById(R.id.nasSaveButton).performClick();
    }

    /** The latest dialog, once one shows. */
    static Dialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The NAS directory dialog's row showing "share/folder". */
    static View row(Dialog dialog, String text) {
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dirView)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (withText(grid.getChildAt(i), text) != null) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }
}
