package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Time spent on an item (or in a section) away from the section's pages, reported to the
 * section's usage tracker.
 */
class ItemUsage private constructor(val source: Source, val timeSpent: Long) {

    constructor(item: FeedItem, timeSpent: Long) : this(Source(item.sectionID), timeSpent)

    constructor(section: Section, timeSpent: Long) : this(Source(section.meta.remoteid), timeSpent)

    /** The section the time belongs to. */
    class Source(private val sectionId: String?) {
        fun matches(section: Section): Boolean = sectionId != null && sectionId == section.meta.remoteid
    }
}
