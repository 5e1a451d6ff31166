/*
 * Shows a profile's cover area in one of two modes: a zero-state panel with an image, title and
 * subtitle, or a cover panel built from a feed item's image, title and publisher. The init block
 * inflates the layout into this view before any setter can run. Callers fill a panel with
 * setZeroState or setCover. They then choose the visible panel with setStates, because neither
 * setter changes which panel is shown.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrGone
import flipboard.util.Load

class ProfileCoverView(context: Context) : FrameLayout(context) {

    private val zeroStateLayout: View by bindView(R.id.zero_state_layout)
    private val zeroStateImage: ImageView by bindView(R.id.zero_state_image)

    private val zeroStateTitleTextView: TextView by bindView(R.id.zero_state_title_text)

    private val zeroStateSubtitleTextView: TextView by bindView(R.id.zero_state_subtitle_text)

    private val coverLayout: View by bindView(R.id.cover_layout)

    private val coverImage: ImageView by bindView(R.id.cover_image)

    private val coverPublisherTextView: TextView by bindView(R.id.cover_publisher_text)

    private val coverTitleTextView: TextView by bindView(R.id.cover_title_text)

    init {
        // Inflating with this view as root attaches the layout's children here, which the lazy
        // bindView lookups depend on.
        LayoutInflater.from(context).inflate(R.layout.profile_cover, this)
    }



    /**
     * A null drawable clears the image; title and subtitle go through setTextOrGone, so null is
     * allowed.
     */
    fun setZeroState(drawable: Drawable?, title: String?, subtitle: String?) {
        zeroStateImage.setImageDrawable(drawable)
        zeroStateTitleTextView.setTextOrGone(title)
        zeroStateSubtitleTextView.setTextOrGone(subtitle)
    }

    fun setCover(item: FeedItem?) {
        // Image loading is handed to Load with a placeholder resource; a null item passes a null
        // image source.
        Load.with(context).placeholder(R.drawable.profile_item_placeholder).load(item?.getAvailableImage()).into(coverImage)
        coverTitleTextView.setTextOrGone(item?.getTitle())

        // The publisher comes first from the author section link's title. If that is missing or
        // dropped by the check below, it falls back to ItemDisplayUtil.getPublisherName.
        var publisher = item?.getAuthorSectionLink()?.title
        if (publisher != null && publisher.contains("cdn.newsapp.example")) {
            // Titles pointing at the CDN are not shown as publisher names
            publisher = null
        }
        // The item check keeps getPublisherName from being called without an item, so a null item
        // leaves the publisher null.
        if (publisher == null && item != null) {
            publisher = ItemDisplayUtil.getPublisherName(item)
        }
        coverPublisherTextView.setTextOrGone(publisher)
    }

    /**
     * Each call leaves exactly one panel visible; the other is set to GONE so it takes no layout
     * space.
     */
    fun setStates(showZeroState: Boolean) {
        if (showZeroState) {
            zeroStateLayout.setVisibility(View.VISIBLE)
            coverLayout.setVisibility(View.GONE)
        } else {
            zeroStateLayout.setVisibility(View.GONE)
            coverLayout.setVisibility(View.VISIBLE)
        }
    }
}
