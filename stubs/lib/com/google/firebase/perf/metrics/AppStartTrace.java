// Stand-in for Firebase Performance Monitoring's app start trace (com.google.firebase:firebase-perf), which Maven
// Central does not serve: the activities mark their launch times for a monitoring service that is not here, so the
// marks are taken and dropped.
package com.google.firebase.perf.metrics;

public final class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
