package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.SidebarGroup

/** A pagebox shown as a carousel of its items. */
class PageboxPaginatedCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs), PageboxView {
    override fun setPagebox(pagebox: SidebarGroup?) {
        sourceView.text = pagebox?.items?.mapNotNull { it.title }?.joinToString("\n")
    }
}
