package flipboard.util

import android.view.View
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object MoatHelper {
    @JvmStatic
    fun updateTracking(adView: View, nativeDisplayTracker: NativeDisplayTracker?, ad: Ad?,
                       trackingEnabled: Boolean, section: Section?, timeSpent: Long, navFrom: String): NativeDisplayTracker? {
        // Only a tracker that existed is reported as killed.
        if (!trackingEnabled) {
            // Killed the tracker
            if (nativeDisplayTracker != null) {
                val event = UsageEvent.create(UsageEvent.EventAction.moat_kill, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.target_id, ad?.ad_id)
                event.set(UsageEvent.CommonEventData.section_id, if (section != null) section.meta.remoteid else null)
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
                event.submit()
            }
        } else {
            // A running tracker is kept; one is started for an ad that has none.
            if (nativeDisplayTracker != null) {
                return nativeDisplayTracker
            }
            if (ad != null) {
                return updateTrackingForAd(ad)
            }
        }
        // Null when tracking is off or there is no tracker and no ad; otherwise one was returned above.
        return null
    }
}
