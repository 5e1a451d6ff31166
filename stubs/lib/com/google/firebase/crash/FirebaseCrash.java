// Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash), which Maven Central does not serve:
// no crash service here, so the lines the app adds to its crash reports go to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
