package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.Section

/** A page that shows one full-page ad. */
class SectionAdPage(activity: FlipboardActivity, group: Group, section: Section, navFrom: String, private val ad: Ad) : SectionPage(activity, group, section, null, navFrom) {
    fun getAd(): Ad = ad
}
