/*
 * Stores the application context in a static field when the process creates the application, so
 * static code can fetch it through getContext() without an activity.
 */
package com.melnenix.apps.beeptest;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have no context of their own (MusicPlayer).
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
