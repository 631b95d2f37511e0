package com.obvavik.maherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

// Reads the colours of a theme, e.g. those of the toolbar theme for the player bar.
public class ThemeUtils {

    // The resource a theme attribute refers to, or 0.
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The colour of text and icons in the theme.
    public static int primaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    // The colour of secondary text and icons in the theme, or the given colour when it has none.
    public static int secondaryColor(Context context, int defaultColor) {
        return color(context, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
