package flipboard.service

import flipboard.model.FeedSectionLink
import java.util.concurrent.ConcurrentHashMap

/**
 * One [Section] per remote id: the user's own sections, and those opened from links, which are
 * kept so that what is set on them before they are shown stays with them.
 */
class SectionRegistry {
    private val opened = ConcurrentHashMap<String, Section>()

    /** The section the link points at: the user's, one opened before, or a new one. */
    fun sectionFor(link: FeedSectionLink): Section {
        FlipboardManager.instance.getUser().getSectionById(link.remoteid)?.let { return it }
        return opened.getOrPut(link.remoteid) {
            val feedType = when (link.type) {
                "topic", "magazine" -> link.type
                "author" -> "profile"
                else -> Section.DEFAULT_TYPE
            }
            Section(link.remoteid, feedType, link.title, "flipboard", null, false).also { it.meta.magazineTarget = link.magazineTarget }
        }
    }

    /** The section with this remote id, as [sectionFor] finds it. */
    fun getSection(remoteid: String): Section = sectionFor(FeedSectionLink().also { it.remoteid = remoteid })
}
