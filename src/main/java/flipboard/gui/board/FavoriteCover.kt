package flipboard.gui.board

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.CarouselView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.util.Load
import flipboard.util.bindTo

/**
 * The cover of a favourite section in the home carousel: its stories side by side, each a tile
 * that flips the section open.
 */
fun createCarouselView(activity: FlipboardActivity, flipView: FlipView, section: Section): View {
    val carouselView = CarouselView(activity)
    carouselView.setViewAdapter(object : CarouselView.ViewAdapter<FeedItem> {
        override fun getView(item: FeedItem, reusableView: View?, parent: ViewGroup): View {
            val tile = reusableView ?: LayoutInflater.from(activity).inflate(R.layout.carousel_tile, parent, false).apply {
                // The carousel's header and page title cover the top of the page, as on the section pages.
                setPadding(0, resources.getDimensionPixelSize(R.dimen.toc_header_height) + resources.getDimensionPixelSize(R.dimen.toc_header_bottom_margin)
                        + resources.getDimensionPixelSize(R.dimen.action_bar_icon_size), 0, 0)
                findViewById<FLStaticTextView>(R.id.carousel_card_title_text_view)?.setTextColor(Color.WHITE)
            }
            tile.findViewById<FLStaticTextView>(R.id.carousel_card_title_text_view)?.setText(item.getTitle())
            tile.findViewById<FLMediaView>(R.id.carousel_card_image_view)?.let {
                Load.with(activity).placeholder(R.drawable.image_error).load(item.getAvailableImage()).into(it)
            }
            tile.setOnClickListener { flipView.setCurrentItem(1, true) }
            return tile
        }

        override fun getViewType(item: FeedItem) = 0
    })
    carouselView.setItems(section.getItems())
    // Stories fetched after the cover was made show once the fetch ends.
    section.itemEventBus.events().bindTo(carouselView)
            .filter { (it as? Section.SectionItemEvent)?.message == Section.SectionItemMessage.FETCH_ENDED }
            .observeOnMainThread()
            .subscribe { carouselView.setItems(section.getItems()) }
    return carouselView
}
