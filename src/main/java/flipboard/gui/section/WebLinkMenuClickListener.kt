/*
 * Opens, in the page's activity, the URL stored under the hash of the clicked menu item's title
 * and reports the click as handled; any other item returns false so it is handled elsewhere.
 */
package flipboard.gui.section

import android.app.Activity
import android.support.v4.util.ArrayMap
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import flipboard.util.FlipboardUtil

/**
 * Handles toolbar menu clicks on items whose title hash is mapped in [webLinkUrls].
 */
internal class WebLinkMenuClickListener internal constructor(private val page: SectionPage, private val webLinkUrls: ArrayMap<Int, String?>) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.title != null && webLinkUrls.containsKey(item.title.hashCode())) {
            // The page's context must be an Activity, or the cast throws.
            FlipboardUtil.openUrl(page.context as Activity, webLinkUrls[item.title.hashCode()])
            return true
        }
        return false
    }
}
