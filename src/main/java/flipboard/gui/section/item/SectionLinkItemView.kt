package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** An item that links to another section. */
class SectionLinkItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var fullBleed = false

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }

    /** Action 0 is the tap on the tile: it opens the linked section. */
    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) = setOnClickListener(listener)
}
