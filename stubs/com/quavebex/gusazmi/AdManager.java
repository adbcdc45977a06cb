// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
package com.quavebex.gusazmi;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
