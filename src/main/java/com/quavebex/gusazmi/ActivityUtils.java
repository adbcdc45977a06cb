package com.quavebex.gusazmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label for an index
     * outside it, such as -1.
     */
    static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
