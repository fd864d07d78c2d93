/*
 * Stand-in for com.infahash.InfaApplication (the maker's class, not published anywhere). Not the original.
 */
package com.infahash;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Label helpers: an app's or activity's label as the package manager gives it. */
public class InfaApplication {

    private InfaApplication() {
    }

    public static CharSequence infaLoadLabel(ResolveInfo info, PackageManager packageManager) {
        return info.loadLabel(packageManager);
    }

    public static CharSequence infaLoadLabel(ApplicationInfo info, PackageManager packageManager) {
        return info.loadLabel(packageManager);
    }
}
