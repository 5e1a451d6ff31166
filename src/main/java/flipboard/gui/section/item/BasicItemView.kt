package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.TopicTagView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Load

/**
 * What every plain item view shows: a picture area when the item has an image, the tag of its
 * first topic, its title and the line saying where it comes from. The view is tagged with its
 * item, so a tap on it opens that item.
 */
open class BasicItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), SectionViewHolder {
    private var feedItem: FeedItem? = null
    protected val imageView = ImageView(context)
    protected val titleView = TextView(context)
    protected val sourceView = TextView(context)
    private val topicTagView = TopicTagView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        imageView.setBackgroundResource(R.color.item_image_placeholder)
        imageView.visibility = View.GONE
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        topicTagView.visibility = View.GONE
        addView(topicTagView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        titleView.textSize = 18f
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(sourceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun setItem(section: Section, item: FeedItem?) {
        feedItem = item
        tag = item
        titleView.text = item?.title ?: item?.plainText
        sourceView.text = item?.sourceDomain ?: item?.authorDisplayName
        imageView.visibility = if (item?.availableImage != null) View.VISIBLE else View.GONE
        Load.with(context).load(item?.availableImage).into(imageView)
        val topic = item?.relatedTopics?.firstOrNull()
        topicTagView.visibility = if (topic != null) View.VISIBLE else View.GONE
        if (item != null && topic != null) {
            topicTagView.bind(section, item, topic)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        setItem(section, item)
    }
}
