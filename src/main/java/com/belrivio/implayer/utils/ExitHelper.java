package com.belrivio.implayer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** The exit confirmation of the browsing screens. */
public class ExitHelper {

    /** Asks whether to leave the app: Yes closes every screen of the task, No keeps it open. */
    public static void showExitDialog(Activity activity, Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Exit")
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> activity.finishAffinity())
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
