package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view that shows a pagebox (a group of items beside the section's own). */
interface PageboxView {
    fun setPagebox(pagebox: SidebarGroup?)
}
