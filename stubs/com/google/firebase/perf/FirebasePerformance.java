// Stand-in for Firebase Performance's FirebasePerformance (com.google.firebase.perf): traces go to the log.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private FirebasePerformance() {
    }

    /** Starts and returns a trace; its stop() logs the name and duration. */
    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
