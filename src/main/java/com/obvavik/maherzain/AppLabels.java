package com.obvavik.maherzain;

import android.content.Context;

// The app's label, as the share text names it.
public class AppLabels {

    /**
     * Label resource id declared by the application; zero when none is declared.
     */
    public static int getDefaultLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
