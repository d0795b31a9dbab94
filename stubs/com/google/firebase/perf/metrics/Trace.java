// Stand-in for Firebase Performance's Trace (com.google.firebase.perf.metrics): logs instead of uploading.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private static final String TAG = "FirebasePerfStandIn";

    private final String name;
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        // A second start restarts the clock here; Firebase's Trace ignores it.
        startMillis = SystemClock.elapsedRealtime();
        Log.d(TAG, "trace " + name + " started");
    }

    public void stop() {
        if (startMillis < 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startMillis;
        startMillis = -1;
        Log.d(TAG, "trace " + name + " stopped after " + duration + " ms");
    }
}
