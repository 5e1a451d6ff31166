package flipboard.gui.section

import android.widget.ImageView
import flipboard.ServerTest
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.item.BasicItemView
import flipboard.service.Section
import flipboard.util.Load
import org.junit.Test

/** A section's item pictures come from the server on its first open, with nothing synced before. */
class ItemPicturesTest : ServerTest() {
    @Test
    fun itemPicturesShowOnFirstOpen() {
        logOutSettled()
        Load.freeMemory() // pictures earlier tests loaded
        val (_, presenter) = showSection(Section("topic/technology", "topic", "Technology", "flipboard", null, false))
        fun pictures() = views(presenter.flipView) { it is ImageView && it.parent is BasicItemView && it.isShown }.map { (it as ImageView).drawable }
        await({ pictures() }) { pictures().isNotEmpty() && pictures().all { it != null } }
        presenter.destroy()
    }
}
