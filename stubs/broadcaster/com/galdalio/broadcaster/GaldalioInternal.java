/*
 * Stand-in for the maker's broadcaster library (com.galdalio.broadcaster), which can't be had
 * here. Only what the app calls is present. See Broadcaster.java.
 */
package com.galdalio.broadcaster;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GaldalioInternal {

    private GaldalioInternal() {}

    /** The app's versionName from its package info, or "" when it can't be read. */
    public static String getClientVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
