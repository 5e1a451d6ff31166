package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.VastHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.Load
import flipboard.util.VideoUtil

/**
 * A full-page ad: the ad's item with the asset chosen for the page. A tap on a VAST video ad plays
 * its video full screen, as the video ad tile's tap does.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var adAsset: FLAdManager.AdAsset? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var firedImpressions = BooleanArray(5)
    private var seekPosition = -1

    fun setAdItem(section: Section, adAsset: FLAdManager.AdAsset, navFrom: String) {
        this.adAsset = adAsset
        setItem(section, adAsset.ad.item)
        adAsset.asset?.url?.let {
            imageView.visibility = View.VISIBLE
            Load.with(context).load(it).into(imageView)
        }
        val item = adAsset.ad.item ?: return
        val videoUrl = VastHelper.selectMediaFile(item.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)?.uri ?: return
        setOnClickListener {
            VideoUtil.openVastVideo(context as FlipboardActivity, object : FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // The player hands back its fired quartiles and position, so none fires twice.
                    data?.extras?.let {
                        firedImpressions = it.getBooleanArray("video_fired_imp") ?: firedImpressions
                        seekPosition = it.getInt("vast_seek_to", -1)
                    }
                }
            }, this, item, videoUrl, adAsset.ad.metricValues, videoInfo?.vertical ?: false, seekPosition, firedImpressions, section)
            FLAdManager.submitClick(adAsset.ad.click_value, adAsset.ad, true)
        }
    }

    /** The page binds its placeholder item; the view keeps the ad's. */
    override fun bind(section: Section, item: FeedItem) {
        if (adAsset == null) super.bind(section, item)
    }

    fun setVideoInfo(ad: Ad) {
        videoInfo = ad.video_info
    }
}
