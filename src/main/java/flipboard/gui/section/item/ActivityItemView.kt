package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.model.FeedItem

/** Social activity ("X flipped this") around the view of the item it is about. */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var child: SectionViewHolder? = null

    fun setChildView(child: SectionViewHolder) {
        this.child = child
        imageView.visibility = View.GONE
        addView(child.getView(), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = child?.getItem() ?: super.getItem()
}
