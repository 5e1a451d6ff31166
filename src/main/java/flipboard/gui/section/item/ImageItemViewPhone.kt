package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import flipboard.model.FeedItem

/** An image item on phones; full bleed, its picture fills the page and the text goes over it. */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var inverted = false
    private var fullBleed = false

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        titleView.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }

    companion object {
        /** An image can fill an area of the page when the item allows it at that size. */
        @JvmStatic
        fun canFullBleed(item: FeedItem, width: Float, height: Float): Boolean = item.canShowFullBleedImage(width, height)
    }
}
