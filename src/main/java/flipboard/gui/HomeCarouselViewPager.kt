/*
 * Extends ViewPager with a delayed smooth scroll and a switch that blocks swipes. While scrolling
 * is off, both touch hooks return false without passing the event on to ViewPager.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The home carousel's pager: scrolls to a page after an optional delay, and can refuse swipes.
 */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    @JvmOverloads
    fun scrollToPosition(position: Int, delayMs: Long = 0, onDone: () -> Unit = {}) {
        // Even with a delay of 0, the scroll waits for the next turn of the UI message queue, and
        // onDone runs right after setCurrentItem starts it.
        postDelayed({
            setCurrentItem(position, true)
            onDone()
        }, delayMs)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)
}
