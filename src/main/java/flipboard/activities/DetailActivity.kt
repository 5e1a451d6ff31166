package flipboard.activities

import android.os.Bundle
import android.view.View

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The screen that shows one item in full (extras "sid" and "item_id_string").
 */
open class DetailActivity : FlipboardActivity() {
    private var section: Section? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section = intent.getStringExtra("sid")?.let { flipboardManager.getUser().getSectionById(it) }
    }

    override fun currentSection(): Section? = section

    /** Dialogs may be shown only while the screen takes input. */
    fun canShowDialog(): Boolean = isInteractive()

    companion object {
        /** Makes view the screen's content; the item it shows counts as seen. */
        @JvmStatic
        fun setupDetailView(view: View, item: FeedItem, activity: DetailActivity) {
            activity.setContentView(view)
            FlipboardManager.registerItems(listOf(item))
        }
    }
}
