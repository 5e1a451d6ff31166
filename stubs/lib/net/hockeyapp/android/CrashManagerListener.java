// Stand-in for HockeyApp's crash listener (net.hockeyapp.android:HockeySDK), which Maven Central does not serve:
// the app's listener gives the description that goes with a saved exception.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getDescription() {
        return null;
    }
}
