package flipboard.util

import android.os.SystemClock

/**
 * Measures the sessions in which a view is on screen: when it shows, [Callbacks.subscribeAds]
 * starts watching; when it hides, [Callbacks.logAdViewed] gets how long it showed (ms).
 */
class ViewSessionTracker(private val callbacks: Callbacks) {
    interface Callbacks {
        fun subscribeAds()

        fun logAdViewed(duration: Long)
    }

    private var visibleSince = -1L

    fun onVisibilityChanged(visible: Boolean) {
        if (visible && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            callbacks.subscribeAds()
        } else if (!visible && visibleSince >= 0) {
            val duration = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            callbacks.logAdViewed(duration)
        }
    }
}
