package flipboard.gui.section.item

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import flipboard.gui.CarouselView
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A story board: the items of a group item side by side in a carousel, under the group's header
 * (its title, subtitle and the topic it may be opted out of). Each tile opens its item on a tap
 * and its overflow menu on a long press; moving to another tile counts as a horizontal page.
 */
class StoryBoardCarousel(context: Context) : CarouselView(context), SectionViewHolder {
    var itemClickListener: View.OnClickListener? = null
    var itemLongClickListener: View.OnLongClickListener? = null
    var onHorizontalPageChange: () -> Unit = {}
    private var usageTracker: SectionViewUsageTracker? = null
    private var viewFlags: SectionViewAdapter.ItemViewFlags? = null
    private var feedItem: FeedItem? = null
    private var section: Section? = null

    init {
        setViewAdapter(object : CarouselView.ViewAdapter<FeedItem> {
            override fun getView(item: FeedItem, reusableView: View?, parent: ViewGroup): View {
                // The carousel reads its tiles as item views.
                val tile = reusableView as? BasicItemView ?: BasicItemView(context)
                tile.setItem(section!!, item)
                tile.setOnClickListener(itemClickListener)
                tile.setOnLongClickListener(itemLongClickListener)
                return tile
            }

            override fun getViewType(item: FeedItem) = 0
        })
        setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onHorizontalPageChange()
            }
        })
    }

    fun setSectionViewUsageTracker(usageTracker: SectionViewUsageTracker?) {
        this.usageTracker = usageTracker
    }

    fun setViewFlags(flags: SectionViewAdapter.ItemViewFlags) {
        viewFlags = flags
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun setItem(section: Section, item: FeedItem?) {
        feedItem = item
        this.section = section
        tag = item
        if (item != null) {
            bindHeader(section, item)
            setItems(item.items ?: emptyList<FeedItem>())
        }
    }
}
