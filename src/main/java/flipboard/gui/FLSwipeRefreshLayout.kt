package flipboard.gui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh around a section on the home carousel.
 */
class FLSwipeRefreshLayout(context: Context) : SwipeRefreshLayout(context) {
    fun setProgressOffsets(start: Int, end: Int) {
        setProgressViewOffset(false, start, end)
    }
}
