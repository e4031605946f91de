/*
 * Static helpers for runtime permissions and for detaching and reattaching a fragment. The
 * permission calls go through reflection, so they build and run on platform versions without
 * checkSelfPermission or requestPermissions.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

final class Utils {

    static boolean hasPermission(Context context, String permission) {
        // Up to API 22 permissions are granted at install, so checkCallingOrSelfPermission gives
        // the answer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        try {
            // Any reflection failure or non-Integer result falls through to false.
            Object result = context.getClass().getMethod("checkSelfPermission", String.class).invoke(context, permission);
            return ((Integer)result).intValue() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // No usable checkSelfPermission in Context; treat as not granted.
        }
        return false;
    }

    static void requestPermissions(Activity activity, List<String> requiredPermissions, final int requestCode) {
        String[] array = requiredPermissions.toArray(new String[requiredPermissions.size()]);
        try {
            // Any failure is swallowed, in which case no request is made.
            activity.getClass().getMethod("requestPermissions", String[].class, int.class).invoke(activity, array, requestCode);
        } catch (Exception e) {
        }
    }

    static void requestPermissions(Fragment fragment, List<String> requiredPermissions, final int requestCode) {
        String[] array = requiredPermissions.toArray(new String[requiredPermissions.size()]);
        try {
            // Same as the Activity version, but asks through the fragment so its own request code
            // handling applies.
            fragment.getClass().getMethod("requestPermissions", String[].class, int.class).invoke(fragment, array, requestCode);
        } catch (Exception e) {
        }
    }

    // Detaches and reattaches a fragment, with reordering disallowed where supported.
    static void fullReattach(Fragment fragment) {
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            transaction.setReorderingAllowed(false);
        }
        transaction.detach(fragment).attach(fragment).commit();
    }
}
