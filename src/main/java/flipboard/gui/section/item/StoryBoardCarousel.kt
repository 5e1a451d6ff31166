package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A story board: the items of a group item one after the other, each a row that opens its item
 * on a tap and its overflow menu on a long press. A tap on the title moves on to the next item.
 */
class StoryBoardCarousel(context: Context) : BasicItemView(context) {
    var itemClickListener: View.OnClickListener? = null
    var itemLongClickListener: View.OnLongClickListener? = null
    var onHorizontalPageChange: () -> Unit = {}
    private var usageTracker: SectionViewUsageTracker? = null
    private var viewFlags: SectionViewAdapter.ItemViewFlags? = null
    private val rows = ArrayList<TextView>()

    fun setSectionViewUsageTracker(usageTracker: SectionViewUsageTracker?) {
        this.usageTracker = usageTracker
    }

    fun setViewFlags(flags: SectionViewAdapter.ItemViewFlags) {
        viewFlags = flags
    }

    override fun setItem(section: Section, item: FeedItem?) {
        super.setItem(section, item)
        rows.forEach { removeView(it) }
        rows.clear()
        item?.items?.forEach { child ->
            val row = TextView(context)
            row.text = child.title
            row.tag = child
            row.setOnClickListener(itemClickListener)
            row.setOnLongClickListener(itemLongClickListener)
            rows.add(row)
            addView(row)
        }
        titleView.setOnClickListener { onHorizontalPageChange() }
    }
}
