/*
 * Shows an item's publisher text in a color that depends on the background. White is used on an
 * inverted background and flipboard_red otherwise, and the same color is passed as the accent to
 * ItemDisplayUtil.getPublisherText. bind stores the section and item and rebuilds the text.
 * setInverted rebuilds it only when the flag actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, Attribution {

    /**
     * The currently bound item.
     */
    private var item: FeedItem? = null

    /**
     * Section [item] belongs to.
     */
    private var section: Section? = null

    /**
     * Whether this view is being backed by an inverted background.
     */
    private var inverted: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        updateTextColor()
    }

    private fun updateTextColor() {
        val accentColor: Int
        if (inverted) {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            accentColor = ContextCompat.getColor(context, R.color.white)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.flipboard_red))
            accentColor = ContextCompat.getColor(context, R.color.flipboard_red)
        }
        // If setInverted changes the flag before bind has run, section and item are still null
        // here and are passed on as null.
        setText(ItemDisplayUtil.getPublisherText(context, section, item, accentColor))
    }

    override fun setInverted(inverted: Boolean) {
        // Skipping an unchanged flag avoids rebuilding and resetting the text.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColor()
        }
    }
}
