// Stand-in for HockeyApp's exception handler (net.hockeyapp.android:HockeySDK), which Maven Central does not serve:
// no crash service here, so a saved exception and its listener's description go to the Android log.
package net.hockeyapp.android;

import android.util.Log;

public final class ExceptionHandler {
    private ExceptionHandler() {
    }

    public static void saveException(Throwable exception, Thread thread, CrashManagerListener listener) {
        String description = listener == null ? null : listener.getDescription();
        Log.e("HockeyApp", "exception on thread " + thread.getName() + (description == null ? "" : "\n" + description), exception);
    }
}
