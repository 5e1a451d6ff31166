package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** An item that links to another section. */
class SectionLinkItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var fullBleed = false

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }
}
