package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An attribution line on an item view (publisher, badges).
 */
interface Attribution {
    fun bind(section: Section, item: FeedItem)

    fun setInverted(inverted: Boolean)
}
