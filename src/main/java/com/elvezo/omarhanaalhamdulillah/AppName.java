package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;

/**
 * The application's name, from its manifest label.
 */
public class AppName {

    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name for a label resource; without one, the label the package manager shows.
     */
    public static String getString(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
