/*
 * Keeps a SectionPage header title in step with its section: when a section finishes an update, is
 * the page's section, and has a new non-null title, a HeaderTitleUpdateAction is posted to the
 * main thread.
 */
package flipboard.gui.section

import flipboard.gui.FLTextIntf
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Observer

/**
 * Observer used by [SectionPage] to update the title text when the title of the section changes.
 */
internal class SectionPageHeaderObserver
internal constructor(val titleText: FLTextIntf, private val page: SectionPage) : Observer<Section, Section.Message, Any> {

    override fun notify(section: Section, message: Section.Message, arg: Any?) {
        val endUpdate = message === Section.Message.END_UPDATE
        // Matching is by remote id, so a different Section object with the same id also counts.
        val thisSection = section.meta.remoteid == page.section.meta.remoteid
        val title = section.title
        val changed = title != null && title != titleText.text

        if (endUpdate && thisSection && changed) {
            FlipboardManager.postOnMainThread(HeaderTitleUpdateAction(this, title))
        }
    }

}
