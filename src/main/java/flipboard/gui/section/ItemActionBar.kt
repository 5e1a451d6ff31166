package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row of actions under an item: like, comment and share. Each action's view is found by its
 * id ([R.id.item_action_like], [R.id.item_action_comment], [R.id.item_action_share]).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val actions = listOf(
            action(R.id.item_action_like, R.string.like),
            action(R.id.item_action_comment, R.string.comment_button),
            action(R.id.item_action_share, R.string.share_post))

    init {
        orientation = HORIZONTAL
        actions.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun action(id: Int, label: Int) = TextView(context).apply {
        this.id = id
        gravity = Gravity.CENTER
        setText(label)
    }

    fun bind(section: Section, item: FeedItem) {
        actions.forEach { it.tag = item }
        actions[0].setText(if (item.isLiked) R.string.liked else R.string.like)
        actions[1].visibility = if (item.canReply) View.VISIBLE else View.GONE
    }

    fun setInverted(inverted: Boolean) {
        val color = if (inverted) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        actions.forEach { it.setTextColor(color) }
    }

    fun getActionView(actionId: Int): View? = findViewById(actionId)
}
