/*
 * Shows a looping inline video for a feed item, with a spinner, click tracking, optional overlays
 * and ad viewing metrics. setItem binds the item and must run before the other callbacks, since
 * they read the lateinit feedItem and section. It sets up the video, subscribes to the video state
 * events that drive the progress bar, and adds an OverlayItemView for page 0 into the video frame.
 * Visibility changes feed the session tracker and Moat tracking. Between subscribeAds and
 * logAdViewed, matching impressions are counted in viewCount, and logAdViewed reports that count
 * and the loop count before ending the subscription.
 */
package flipboard.gui.section.item

import flipboard.app.R
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import butterknife.bindView

import com.moat.analytics.mobile.NativeDisplayTracker

import flipboard.gui.FLFlippableVideoView
import flipboard.gui.section.StoryBoardCarouselPage
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.MoatHelper
import flipboard.util.ViewSessionTracker

import java.util.concurrent.atomic.AtomicInteger

import rx.Subscription

class InlineVideoItemView(context: Context) : FrameLayout(context), StoryBoardCarouselPage, SectionViewHolder, FLViewIntf, ViewSessionTracker.Callbacks {
    private var moatTracker: NativeDisplayTracker? = null
    private var viewStartTime = 0L
    private var subscription: Subscription? = null
    private var videoStateSubscription: Subscription? = null
    private lateinit var feedItem: FeedItem
    val videoView: FLFlippableVideoView by bindView(R.id.flippable_video_view)
    val videoFrame: FrameLayout by bindView(R.id.flippable_video_frame)
    val progressBar: ProgressBar by bindView(R.id.video_progress_view)
    private lateinit var section: Section
    private val sessionTracker = ViewSessionTracker(this)
    /**
     * Holds the overlays added to videoFrame, so the next setItem can remove exactly those views
     * before binding a new item.
     */
    private val overlayViews = mutableListOf<View>()
    /**
     * Written from the impression subscription and read in logAdViewed, which is why it is atomic.
     */
    private val viewCount = AtomicInteger()

    init {
        LayoutInflater.from(context).inflate(R.layout.inline_video_item_view, this)
    }

    override fun getItem(): FeedItem = feedItem

    override fun setItem(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        videoView.setVideoUrl(feedItem.customizerVideoUrl)
        videoView.setLooping(true)
        // Muted unless the hint is present and false; a null itemRenderHints or null flag both
        // give true.
        videoView.setMuted(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)
        if (feedItem.videoInfo != null) {
            // Only items with videoInfo report clicks on the frame; for the others the frame is
            // made non-clickable.
            videoFrame.setOnClickListener { FLAdManager.submitClickTracking(item.clickValue, item.clickTrackingUrls, item.flintAd) }
        } else {
            videoFrame.isClickable = false
        }

        // The spinner shows while preparing or buffering and hides on every other state; an error
        // only reports a usage event and leaves the spinner as it was. An earlier item's
        // subscription is ended first.
        videoStateSubscription?.unsubscribe()
        videoStateSubscription = videoView.videoStateObservable.subscribe(object : SubscriberAdapter<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateEvent: FLFlippableVideoView.VideoStateEvent) {
                when (videoStateEvent.message) {
                    FLFlippableVideoView.Message.Preparing -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.Message.Buffering -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.Message.Playing,
                    FLFlippableVideoView.Message.Paused,
                    FLFlippableVideoView.Message.Stopped,
                    FLFlippableVideoView.Message.Buffered -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.Message.Error -> FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                    else -> {}
                }
            }
        })

        val overlays = feedItem.overlayCustomizations
        if (overlays != null && !overlays.isEmpty()) {
            val overlayView = OverlayItemView(context)
            // The index must be set before setItem, because setItem filters customizations by it;
            // only those targeting page 0 are shown here.
            overlayView.setIndex(0)
            overlayView.setItem(section, item)
            videoFrame.addView(overlayView)
            overlayViews.add(overlayView)
        }
    }

    override fun getView(): InlineVideoItemView = this

    override fun getActionView(actionId: Int): View? = null

    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {}

    override fun isSelectable(actionId: Int): Boolean = true

    override fun isFullWidth(): Boolean = true

    override fun onVisibilityChanged(visible: Boolean) {
        sessionTracker.onVisibilityChanged(visible)
        // The first call reports 0 because viewStartTime starts at 0; later calls report the time
        // since the previous visibility change, whether it was a show or a hide.
        val duration = if (viewStartTime != 0L) SystemClock.elapsedRealtime() - viewStartTime else 0L
        moatTracker = MoatHelper.updateTracking(this, moatTracker, feedItem.flintAd, visible, section, duration, "layout")
        viewStartTime = SystemClock.elapsedRealtime()
    }

    override fun subscribeAds() {
        // Each counting session starts from zero.
        viewCount.set(0)
        // Counts how often the ad of this item is reported while the session runs
        subscription = FLAdManager.impressionBus.events().doOnNext { ad ->
            if (ad === feedItem.flintAd) {
                viewCount.incrementAndGet()
            }
        }.subscribe()
    }

    override fun logAdViewed(duration: Long) {
        if (feedItem.videoInfo != null && feedItem.videoInfo?.metric_values?.loops != null && visibility == View.VISIBLE) {
            // The first play is not a loop, so a loopCount of 2 reports 3 plays; the count is then
            // reset so the next report starts again from zero.
            val playCount = (videoView.loopCount + 1).toLong()
            FLAdManager.submitMetricValue(feedItem.videoInfo?.metric_values?.loops, playCount, feedItem.flintAd)
            videoView.resetLoopCount()
        }

        val adMetricValues = feedItem.adMetricValues
        if (adMetricValues != null && adMetricValues.viewed != null) {
            val count = viewCount.get()
            // A count of zero is sent as null rather than 0.
            FLAdManager.logViewed(adMetricValues.viewed, duration, null, if (count != 0) count else null)
        }
        // Counting stops until the next subscribeAds.
        subscription?.unsubscribe()
        subscription = null
    }

    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        // Autoplay and playback follow the page's active state, so leaving the carousel page
        // pauses the video.
        videoView.setAutoPlay(active)
        if (active) {
            videoView.play()
        } else {
            videoView.pause()
        }
    }
}
