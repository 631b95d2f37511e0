// Stand-in for the ad network behind the screens' ad banners, which can't be had here:
// it loads and shows no ad.
package com.obvavik.maherzain;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    // would load a banner ad into the layout
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    // would refresh the ads when a screen comes back
    public static void refresh() {
    }
}
