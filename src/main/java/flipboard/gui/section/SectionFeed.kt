package flipboard.gui.section

import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Log

/** The log of the section screens. */
internal val log: Log = Log.getLog("section")

/** The log of the paginator's page and ad decisions. */
internal val paginatorLog: Log = Log.getLog("paginator")

private val grouper: Log = Log.getLog("grouper")

/** The log of the grouper's template scores. */
internal fun grouperLog(): Log = grouper

/** How many pages ahead the grouper scores a template choice. */
internal fun groupingLookAhead(): Int = 1

/** How far (fraction of the width) an over-flip must be pulled before letting go acts. */
const val OVERFLIP_EXTRA_REFRESH_PERCENT = 0.3f

/**
 * Opens a tapped item: its detail screen (the article, or the RSS text), with the section and
 * where the reader stood among the ads.
 */
fun handleItemClick(item: FeedItem, section: Section, groups: List<Group>, pageState: Bundle, activity: FlipboardActivity, fromPreselect: Boolean, view: View?) {
    val intent = Intent(activity, DetailActivity::class.java)
    intent.putExtra("sid", section.meta.remoteid)
    intent.putExtra("item_id_string", item.id)
    intent.putExtra("ad_info", pageState)
    intent.putExtra("preselected", fromPreselect)
    activity.startActivity(intent)
}
