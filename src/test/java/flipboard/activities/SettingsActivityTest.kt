/*
 * Logs out, then taps the settings row whose preference key is use_big_caption_layout. It then
 * shows a technology topic section behind a favourite cover group and waits until a
 * BigCaptionItemView appears on the second flip page.
 */
package flipboard.activities

import android.widget.ListView
import flipboard.ServerTest
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.Grouper
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.logOutSettled
import flipboard.gui.section.showSection
import flipboard.gui.section.views
import flipboard.service.Section
import org.junit.Test
import org.robolectric.Robolectric

/** The settings screen's big-caption switch turns the big caption on in the sections. */
class SettingsActivityTest : ServerTest() {

    @Test
    fun theBigCaptionSwitchTurnsOnTheBigCaption() {
        logOutSettled()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<ListView>(android.R.id.list)!!
        // Finds the row by preference key rather than by position, so row order doesn't matter.
        // first throws NoSuchElementException if no row has that key.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.preference.Preference).key == "use_big_caption_layout" }
        // performItemClick takes the list's own click path, the same one a tap on the row takes.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))

        val (_, presenter) = showSection(Section("topic/technology", "topic", "Technology", "flipboard", null, false), Grouper.createFavoriteCoverGroup())
        // Index 1 is the first page after the cover group.
        presenter.flipView.setCurrentItem(1, false)
        await { views(presenter.flipView) { it is BigCaptionItemView }.isNotEmpty() }
        presenter.destroy()
    }
}
