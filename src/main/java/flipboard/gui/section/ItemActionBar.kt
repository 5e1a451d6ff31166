/*
 * Builds a horizontal row of a badge followed by three text actions, and fills them from an item
 * on bind. The order of the actions list fixes the ids getActionView accepts: 0 comment, 1 like, 2
 * share.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row of actions under an item: 0 comment (the item's social card), 1 like, 2 share, led by
 * the item's attribution badge (a tweet, or liked).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val actions = listOf(action(R.string.comment_button), action(R.string.like), action(R.string.share_post))
    private val badge = AttributionBadgeView(context)

    init {
        orientation = HORIZONTAL
        addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Width 0 with weight 1 splits the width left after the badge equally among the three
        // actions.
        actions.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun action(label: Int) = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(label)
    }

    fun bind(section: Section, item: FeedItem) {
        // Each action carries the item as its tag, so code handling a click can read the item from
        // the tapped view.
        actions.forEach { it.tag = item }
        actions[0].visibility = if (item.canReply) View.VISIBLE else View.GONE
        actions[1].setText(if (item.isLiked) R.string.liked else R.string.like)
        // A twitter item gets the tweet badge even when liked; with neither case, the badge is
        // hidden and keeps whatever attribution it had before.
        val attribution = when {
            item.service == "twitter" -> AttributionBadgeView.AttributionType.TWEET
            item.isLiked -> AttributionBadgeView.AttributionType.LIKE
            else -> null
        }
        badge.visibility = if (attribution != null) View.VISIBLE else View.GONE
        attribution?.let { badge.setAttribution(it) }
    }

    fun setInverted(inverted: Boolean) {
        val color = if (inverted) Color.WHITE else Color.BLACK
        actions.forEach { it.setTextColor(color) }
    }

    /**
     * getOrNull returns null for ids outside 0..2, such as 3 or -1.
     */
    fun getActionView(actionId: Int): View? = actions.getOrNull(actionId)
}
