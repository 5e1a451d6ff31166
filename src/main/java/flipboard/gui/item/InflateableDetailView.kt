package flipboard.gui.item

import android.provider.Settings
import android.view.View
import android.widget.FrameLayout

import flipboard.activities.DetailActivity
import flipboard.model.FeedItem

/**
 * Base of an item's detail view: it inflates its layout (getLayoutId) into itself when asked, and
 * keeps the item it shows.
 */
abstract class InflateableDetailView(detailActivity: DetailActivity, val item: FeedItem) : FrameLayout(detailActivity) {

    abstract fun getLayoutId(): Int

    fun inflateLayout() {
        View.inflate(context, getLayoutId(), this)
        onLayoutInflated()
    }

    /** Runs once the layout is in place. */
    open fun onLayoutInflated() {
    }

    /** False when the user turned animations off in the system settings. */
    fun isAnimationEnabled(): Boolean =
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
}
