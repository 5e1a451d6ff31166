/*
 * Shows a large caption under the author's avatar, with the author's name and a triangle marker,
 * above a hosted child item view. setChildView swaps the child, which is inserted as the first
 * child, and measure and layout must run after it so the child is sized and placed. onMeasure
 * gives the caption what remains after the avatar, author and spacing, then gives the child
 * exactly what remains after the caption. An edge-to-edge child is measured again with this view's
 * own specs and then laid out alone at the top, with the caption views left unplaced. Action
 * lookups and listeners go to the child.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.TriangleView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.FLTextUtil
import flipboard.util.SocialHelper

class BigCaptionItemView : FLViewGroup, SectionViewHolder {
    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    /**
     * Null until setChildView; measure, layout and the action methods all skip the child while it
     * is null.
     */
    private var childHolder: SectionViewHolder? = null
    /**
     * Set during onMeasure and read by onLayout, so layout must follow a measure.
     */
    private var childFullWidth: Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): BigCaptionItemView = this

    override fun isEdgeToEdge(): Boolean = false

    val avatarView: FLMediaView by bindView(R.id.author_avatar)

    val captionView: TextView by bindView(R.id.big_caption)

    val authorView: TextView by bindView(R.id.big_caption_author)

    val triangle: TriangleView by bindView(R.id.big_caption_triangle)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(authorView, widthMeasureSpec, heightMeasureSpec)
        val avatarViewHeight = getMeasuredChildHeight(avatarView)
        val authorViewHeight = getMeasuredChildHeight(authorView)
        // Converts the dp spacing to pixels with the screen density, e.g. 16dp at density 2.0
        // gives 32px.
        val captionSpacingPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, captionSpacing(), resources.displayMetrics).toInt()
        // Example: height 1000, avatar 100, author 50, spacing 32 lets the caption be at most
        // 818px tall.
        measureChildView(captionView, widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(maxHeight - avatarViewHeight - authorViewHeight - captionSpacingPx, View.MeasureSpec.AT_MOST))
        measureChildView(triangle, widthMeasureSpec, heightMeasureSpec)

        // The spacing is not subtracted here: with a 300px caption the child gets exactly 1000 -
        // 100 - 50 - 300 = 550px.
        val multiDisplayMaxHeight = maxHeight - avatarViewHeight - authorViewHeight - captionView.measuredHeight

        childHolder?.view?.measure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(multiDisplayMaxHeight, View.MeasureSpec.EXACTLY))
        // When a child exists and is edge-to-edge, it is measured again with this view's own
        // specs. That replaces the exact-height measure above.
        childFullWidth = childHolder != null && (childHolder as SectionViewHolder).isEdgeToEdge
        childHolder?.view?.let {
            if (childFullWidth) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
        }
        // The view always takes the full height spec size, whatever its children need.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), maxHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        var nextTop = paddingTop
        val contentRight = r - l - paddingRight

        // The caption views are stacked downwards, centred horizontally, and the child starts at
        // the same top as the triangle.
        if (!childFullWidth) {
            nextTop += layoutChildFromTop(avatarView, nextTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
            nextTop += layoutChildFromTop(captionView, nextTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
            nextTop += layoutChildFromTop(authorView, nextTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
            layoutChildFromTop(triangle, nextTop, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
            layoutChildFromTop(childHolder?.view, nextTop, contentLeft, contentRight, Gravity.NO_GRAVITY)
        } else {
            layoutChildFromTop(childHolder?.view, nextTop, contentLeft, contentRight, Gravity.NO_GRAVITY)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item

        val captionItem = item.captionItem
        if (captionItem != null) {
            val avatarImage = captionItem.authorImage
            // Null when the caption has no author image, leaving loadAvatar without a URL.
            val url = if (avatarImage != null) avatarImage.getBestFitUrl(avatarView.width, avatarView.height) else null
            ItemDisplayUtil.loadAvatar(context, captionItem.authorDisplayName, url, avatarView, avatarView.width, 0)
            captionView.text = FLTextUtil.getLinkedText(captionItem.plainText, captionItem.sectionLinks, section, null, "big_caption")

            authorView.text = captionItem.authorDisplayName
            // Taps on the caption open the social card for the whole item, tagged with the same
            // "big_caption" source as the other links.
            captionView.setOnClickListener { SocialHelper.openSocialCard(item, section, context as Activity, "big_caption") }
            avatarView.setOnClickListener {
                val sectionLink = captionItem.authorSectionLink
                if (sectionLink != null) {
                    ActivityUtil.openSection(context, sectionLink, "big_caption")
                }
            }
        }
        triangle.setColor(ContextCompat.getColor(context, R.color.brand_red))
        triangle.setSize(100, 50)
        triangle.rotation = 180f
    }

    /**
     * Index 0 makes the child the first one drawn, so the avatar, caption and triangle draw over
     * it.
     */
    fun setChildView(childHolder: SectionViewHolder) {
        removeView(this.childHolder?.view)
        this.childHolder = childHolder
        addView(this.childHolder?.view, 0)
    }

    /**
     * Both action methods go only to the child; with no child the lookup returns null and the
     * listener is dropped.
     */
    override fun getActionView(actionId: Int): View? {
        return childHolder?.getActionView(actionId)
    }

    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {
        childHolder?.setActionClickListener(actionId, onClickListener)
    }

    /**
     * Always declines the offset and never stores it.
     */
    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    /** The space (dp) kept between the caption and the views around it. */
    private fun captionSpacing(): Float = 16f
}
