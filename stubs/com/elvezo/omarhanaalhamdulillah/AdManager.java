package com.elvezo.omarhanaalhamdulillah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The ad container stays empty and nothing is
 * loaded or resumed.
 */
public class AdManager {

    public static void showBanner(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
