/*
 * Embeds the lead item's view through setChildView, hiding its own picture area, and answers
 * getItem with that child's item, falling back to its own.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem

/** A round-up (digest) item around the view of its lead item. */
class RoundUpItemView(context: Context) : BasicItemView(context) {
    private var child: SectionViewHolder? = null
    /**
     * Set through setSectionViewUsageTracker; it may be null.
     */
    private var usageTracker: SectionViewUsageTracker? = null

    fun setSectionViewUsageTracker(usageTracker: SectionViewUsageTracker?) {
        this.usageTracker = usageTracker
    }

    fun setChildView(child: SectionViewHolder) {
        this.child = child
        imageView.visibility = View.GONE
        // A height of 0 with weight 1 lets the child fill the space the text rows leave.
        addView(child.getView(), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = child?.getItem() ?: super.getItem()
}
