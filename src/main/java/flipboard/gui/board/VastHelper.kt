package flipboard.gui.board

import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads the VAST data of a video ad item: the rendition to play, and the URLs its progress and
 * clicks are reported to.
 */
object VastHelper {
    @JvmStatic
    fun getVast(item: FeedItem?): Vast? = item?.vast

    private fun linear(item: FeedItem?): Vast.Linear? = getVast(item)?.ad?.creatives?.firstOrNull { it.linear != null }?.linear

    @JvmStatic
    fun pickMediaFile(vast: Vast?): MediaFile? = selectMediaFile(vast?.ad?.creatives?.firstOrNull { it.linear != null }?.linear?.mediaFiles)

    /** The largest rendition whose width and height are known; null when there is none. */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<MediaFile>?): MediaFile? =
            mediaFiles?.filter { it.uri != null && it.width > 0 && it.height > 0 }?.maxByOrNull { it.width.toLong() * it.height }

    @JvmStatic
    fun getTrackingUrls(item: FeedItem?): List<Tracking>? = linear(item)?.trackingEvents

    @JvmStatic
    fun getClickTrackingUrls(item: FeedItem?): List<String>? = linear(item)?.clickTracking

    @JvmStatic
    fun getClickThroughUrl(item: FeedItem?): String? = linear(item)?.clickThrough
}
