/*
 * Shows the pagebox as its item titles, one per line, in the source line.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.SidebarGroup

/** A pagebox of sections suggested to follow. */
class GenericSuggestedFollowItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs), PageboxView {
    override fun setPagebox(pagebox: SidebarGroup?) {
        // Items without a title are skipped, and a null pagebox or item list clears the text.
        sourceView.text = pagebox?.items?.mapNotNull { it.title }?.joinToString("\n")
    }
}
