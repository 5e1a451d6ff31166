/*
 * Exposes a FirebaseAnalytics instance that is created from the app context on first access and
 * reused after that.
 */
package flipboard.app

import com.google.firebase.analytics.FirebaseAnalytics

private val firebaseAnalyticsDelegate = lazy {
    FirebaseAnalytics.getInstance(FlipboardApplicationHelper.appContext)
}

val firebaseAnalytics: FirebaseAnalytics by firebaseAnalyticsDelegate
