/* Stand-in for Moat's display tracker of one ad (Moat's SDK can't be had here): it keeps the ad id only. */
package flipboard.util

import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.model.Ad

/** The display tracking session of one ad. */
internal class AdDisplayTracker(val adId: String?) : NativeDisplayTracker

/** Starts tracking the ad's display; the returned tracker stands for that session. */
internal fun updateTrackingForAd(ad: Ad): NativeDisplayTracker = AdDisplayTracker(ad.ad_id)
