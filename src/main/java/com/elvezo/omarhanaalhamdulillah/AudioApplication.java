package com.elvezo.omarhanaalhamdulillah;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the helpers that are called without one.
 */
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
