/*
 * Reads colors and resource ids from a context's theme, and wraps a context in another theme. Each
 * color reader loads a one-attribute TypedArray, takes its color with a fallback and recycles the
 * array at once, as a TypedArray must be handed back once read.
 */
package com.quavebex.gusazmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // -1 comes back when the attribute holds no color; as an int, -1 is also opaque white.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** 0 when the theme does not set the attribute to a resource. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
