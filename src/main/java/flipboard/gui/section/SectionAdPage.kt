package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.FLAdManager
import flipboard.service.Section

/** A page that shows one full-page ad; once on screen it reports its VAST impression, as the video ad tile does. */
class SectionAdPage(activity: FlipboardActivity, group: Group, section: Section, navFrom: String, private val ad: Ad) : SectionPage(activity, group, section, null, navFrom) {
    private var vastImpressionFired = false

    fun getAd(): Ad = ad

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible && !vastImpressionFired) {
            vastImpressionFired = true
            FLAdManager.trackImpression(null, FLAdManager.ImpressionEvent.IMPRESSION, ad.item?.vast?.ad?.impression)
        }
    }
}
