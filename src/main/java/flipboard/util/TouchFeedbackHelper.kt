/*
 * Touch events drive a short scale animation: a press shrinks the view to 95%, and release or
 * cancel restores it.
 */
package flipboard.util

import android.view.MotionEvent
import android.view.View

/**
 * Shrinks a view a little while it is pressed.
 */
class TouchFeedbackHelper(private val view: View) {
    fun handleTouchEvent(event: MotionEvent) {
        val scale = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> 0.95f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> 1f
            else -> return
        }
        // Each animation starts from the view's current scale, so a quick tap reverses smoothly.
        view.animate().scaleX(scale).scaleY(scale).setDuration(100).start()
    }
}
