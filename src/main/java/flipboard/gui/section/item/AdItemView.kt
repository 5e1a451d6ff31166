package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.Ad
import flipboard.service.FLAdManager
import flipboard.service.Section

/** A full-page ad: the ad's item with the asset chosen for the page. */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var adAsset: FLAdManager.AdAsset? = null
    private var videoInfo: Ad.VideoInfo? = null

    fun setAdItem(section: Section, adAsset: FLAdManager.AdAsset, navFrom: String) {
        this.adAsset = adAsset
        setItem(section, adAsset.ad.item)
        sourceView.text = adAsset.asset?.url
    }

    fun setVideoInfo(ad: Ad) {
        videoInfo = ad.video_info
    }
}
