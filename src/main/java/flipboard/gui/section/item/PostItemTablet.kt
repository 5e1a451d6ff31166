/*
 * Stores a full-bleed flag through setIsFullBleed and otherwise shows the item as BasicItemView
 * does.
 */
package flipboard.gui.section.item

import android.content.Context

/** A post on tablets. */
class PostItemTablet(context: Context) : BasicItemView(context) {
    private var fullBleed = false

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }
}
