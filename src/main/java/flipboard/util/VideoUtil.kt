package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoAdActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Video settings and the way into the full-screen players.
 */
object VideoUtil {
    /** Inline (customizer) videos play on the page unless turned off in the settings. */
    @JvmStatic
    fun isInlineVideoEnabled(): Boolean = FlipboardManager.instance.sharedPrefs.getBoolean("inline_video_enabled", true)

    /** Videos start by themselves on their page unless turned off in the settings. */
    @JvmStatic
    fun isAutoPlayEnabled(): Boolean = FlipboardManager.instance.sharedPrefs.getBoolean("auto_play_video", true)

    /**
     * Plays a VAST video full screen (VideoAdActivity) from [seekPosition], with the quartiles
     * fired so far; the listener gets the position and fired quartiles back.
     */
    @JvmStatic
    fun openVastVideo(activity: FlipboardActivity, listener: FlipboardActivity.ActivityResultListener, view: View, item: FeedItem?, url: String?,
                      metricValues: Ad.MetricValues?, vertical: Boolean, seekPosition: Int, fired: BooleanArray, section: Section?) {
        val intent = Intent(activity, VideoAdActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("impressionValues", metricValues)
        intent.putExtra("extra_is_portrait", vertical)
        intent.putExtra("vast_seek_to", seekPosition)
        intent.putExtra("video_fired_imp", fired)
        intent.putExtra("extra_section_id", section?.meta?.remoteid)
        intent.putExtra("vast_feed_item_id", item?.id)
        activity.startActivityForResult(intent, VAST_REQUEST_CODE, listener)
    }

    /** Plays an ad's (non-VAST) video in the device's player. */
    @JvmStatic
    fun openVideo(context: Context, info: Ad.VideoInfo, section: Section?) {
        val url = info.url ?: return
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private const val VAST_REQUEST_CODE = 4242
}
