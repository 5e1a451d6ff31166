/*
 * Renders a promoted video ad inside a section feed in one of two modes: VAST, when the bound item
 * carries VAST data, and plain video ads otherwise. bind stores the item, picks the mode and fills
 * the texts. The next onMeasure at a new size then picks the media file, decides vertical, loads
 * the video URL and installs click handlers before sizing the children, and onLayout places them
 * by mode, orientation and blend. Video state events from the inflated video view switch the
 * footer, play button and spinner and apply a pending seek. subscribeAds starts impression and
 * loop tracking, which logAdViewed reports and ends.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import butterknife.bindView
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FLViewGroup
import flipboard.gui.board.AdHelper
import flipboard.gui.board.VastHelper
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Observer
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Load
import flipboard.util.MoatHelper
import flipboard.util.VideoUtil
import flipboard.util.ViewSessionTracker
import rx.Subscription
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as a section view holder whose only item is the bound ad, with no action views, and
 * receives visibility callbacks from its own ViewSessionTracker.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FLViewGroup(context, attrs, defStyle), SectionViewHolder, FLViewIntf, ViewSessionTracker.Callbacks {
    /**
     * Loop-counting subscription made in subscribeAds and ended in logAdViewed or by the next
     * subscribeAds.
     */
    private var adSubscription: Subscription? = null

    /**
     * Registered only while attached, and only when a video URL was already known at attach time.
     */
    private var networkObserver: Observer<NetworkManager, Boolean, Boolean>? = null

    /**
     * Set by bind from whether the item has VAST data; it selects the branch taken in measure,
     * layout, click handling and state updates.
     */
    var vast: Boolean = false
    var feedItem: FeedItem? = null
    var section: Section? = null
    var videoInfo: Ad.VideoInfo? = null
    /**
     * Changed only through setBlend; a blended view is never treated as vertical when a VAST media
     * file is found.
     */
    private var blend: Boolean = false
    private var moatTracker: NativeDisplayTracker? = null
    /**
     * elapsedRealtime of the previous visibility change, or 0 before the first one.
     */
    private var lastTrackedTime: Long = 0
    /**
     * Computed in onMeasure, so layout and colors see the value from the most recent size change.
     */
    private var vertical: Boolean = false
    /**
     * Chosen in onMeasure: the VAST media file URI when present, else the poster image's video
     * URL.
     */
    private var videoUrl: String? = null
    /**
     * Nothing in this class sets it back to false, so one view instance fires at most one VAST
     * impression.
     */
    private var impressionFired: Boolean = false

    val promotedLabel: FLTextView
            by bindView(R.id.promoted_label)
    val videoFrame: FrameLayout
            by bindView(R.id.video_frame)
    val videoText: LinearLayout
            by bindView(R.id.video_text)
    val playButton: ImageView
            by bindView(R.id.play_button)
    val videoView: FLFlippableVideoView
            by bindView(R.id.video)
    val progressBar: ProgressBar
            by bindView(R.id.video_progress)
    val fallbackImage: FLMediaView
            by bindView(R.id.video_fallback_image)

    val title: FLTextView
            by bindView(R.id.vertical_video_title)

    val description: FLTextView
            by bindView(R.id.vertical_video_description)

    val callToActionView: FLTextView
            by bindView(R.id.vertical_video_call_to_action)


    val vastCallToActionButton: FLTextView
            by bindView(R.id.vast_call_to_action_button)

    val vastLabel: FLTextView
            by bindView(R.id.vast_label)

    val vastFooterLayout: FrameLayout
            by bindView(R.id.vast_footer_layout)

    private val sessionTracker = ViewSessionTracker(this)
    /**
     * Five flags passed to AdHelper.fireQuartileImpressions and to the full-screen VAST player,
     * and replaced by the array that player returns.
     */
    private var firedImpressions: BooleanArray = booleanArrayOf(false, false, false, false, false)
    /**
     * Counts impressionBus events for the bound ad since the last subscribeAds; logAdViewed
     * reports it.
     */
    private val loopCount = AtomicInteger(0)
    /**
     * Playback position in ms to restore once the video is Prepared; -1 means no pending seek.
     */
    private var seekPosition: Int = -1

    /**
     * videoUrl is only set during measurement, so when attach comes before the first measure, no
     * reconnect observer is added.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            // Resumes playback whenever the network manager reports a connection.
            val observer = Observer<NetworkManager, Boolean, Boolean> { _, connected, _ ->
                if (connected) videoView.play()
            }
            NetworkManager.instance.addObserver(observer)
            networkObserver = observer
        }
    }

    /**
     * Removing the observer here keeps NetworkManager from holding a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        networkObserver?.let { NetworkManager.instance.removeObserver(it) }
        networkObserver = null
    }

    /**
     * The costly setup runs only when the size differs from the last measured size, which includes
     * the first measure, when the measured size is still 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        if (width != measuredWidth || height != measuredHeight) {
            // Only the first creative's linear media files are considered.
            val mediaFiles = feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
            val bestMediaFile = VastHelper.selectMediaFile(mediaFiles)

            vertical = if (bestMediaFile != null) {
                // Vertical when the view and media aspect ratios differ by less than 0.2. View
                // 1080x1920 (1.78) with media 720x1280 (1.78) gives 0, so vertical; media 1280x720
                // (0.56) gives 1.22, so not.
                !blend && Math.abs((height.toFloat() / width) - (bestMediaFile.height.toFloat() / bestMediaFile.width)) < 0.2f
            } else {
                videoInfo != null && videoInfo!!.vertical
            }
            videoUrl = if (bestMediaFile != null && bestMediaFile.uri != null) bestMediaFile.uri else feedItem?.posterImage?.videoURL
            // VAST video is cropped to fit when vertical, while plain video is cropped when
            // horizontal.
            videoView.setCropToFit(if (vast) vertical else !vertical)

            if (vertical) videoView.foreground = ContextCompat.getDrawable(context, R.color.vertical_video_foreground)

            // Without any URL, the event is logged and the poster image is shown in place of the
            // video.
            if (videoUrl != null) videoView.setVideoUrl(videoUrl) else {
                FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "promoted_video_null_while_showing")
                showFallbackImage()
            }

            // In VAST mode a tap on the view opens the full-screen player and resumes from the
            // current position.
            if (vast && videoUrl != null) {
                setOnClickListener { _ ->
                    if (NetworkManager.instance.isConnected()) {
                        // Positions within 500 ms of the end restart from the start. Duration
                        // 30000 at 29700 gives 300 < 500, so -1; at 10000 the player seeks to
                        // 10000.
                        val duration = videoView.getDuration()
                        val nearlyCompleted = duration - videoView.getCurrentPosition() < 500
                        seekPosition = if (duration > 0 && !nearlyCompleted) videoView.getCurrentPosition() else -1

                        VideoUtil.openVastVideo(context as FlipboardActivity,
                                object : FlipboardActivity.ActivityResultListener {
                                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                                        if (data != null) {
                                            // The player's result replaces the fired quartile
                                            // flags and the resume position, so the inline view
                                            // does not fire those quartiles again.
                                            firedImpressions = data.extras!!.getBooleanArray("video_fired_imp")!!
                                            seekPosition = data.extras!!.getInt("vast_seek_to")
                                        }
                                    }
                                },
                                this@VideoAdItemView, feedItem, videoUrl, videoInfo?.metric_values, vertical, seekPosition, firedImpressions, section)

                        // A click is submitted on every tap made while connected; offline taps
                        // only show a toast.
                        FLAdManager.submitClick(feedItem?.clickValue, feedItem?.flintAd, true)
                    } else {
                        Toast.makeText(context, R.string.video_offline, Toast.LENGTH_SHORT).show()
                    }
                }

                videoView.setDurationCallback(object : FLFlippableVideoView.DurationCallback {
                    override fun onProgress(progress: Int) {
                        AdHelper.fireQuartileImpressions(progress, videoInfo?.metric_values, VastHelper.getTrackingUrls(feedItem), firedImpressions)
                        // Progress is a percentage; at 100 the play button reappears so the
                        // finished ad can be replayed.
                        if (progress == 100) {
                            FlipboardManager.postOnMainThread { playButton.visibility = View.VISIBLE }
                        }
                    }
                })

                // The play button hides itself and restarts the video.
                playButton.setOnClickListener { _ ->
                    playButton.visibility = View.GONE
                    videoView.play()
                }
            } else {
                // For plain ads, tapping the video opens the video player when video info exists,
                // while taps elsewhere open the ad's source URL after click tracking.
                if (videoUrl != null) {
                    videoFrame.setOnClickListener { _ ->
                        if (videoInfo != null) VideoUtil.openVideo(context, videoInfo!!, section)
                        FLAdManager.submitClick(feedItem?.clickValue, feedItem?.flintAd, true)
                    }
                }
                val videoTextClick = View.OnClickListener { _ -> FLAdManager.submitClickTracking(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd); FLAdManager.openAdUrl(context, section, feedItem?.flintAd, feedItem?.sourceURL) }
                setOnClickListener(videoTextClick)
                videoText.setOnClickListener(videoTextClick)
            }

            // Horizontal blended VAST uses brand red for the call-to-action button and gray for
            // the label.
            if (blend && !vertical) {
                vastCallToActionButton.setTextColor(ContextCompat.getColor(context, R.color.brand_red))
                vastCallToActionButton.setBackgroundResource(R.drawable.jellybean_button)
                vastLabel.setTextColor(ContextCompat.getColor(context, R.color.gray_medium_light))
            }
        }
        // The label and footer are measured first because the space left for video and text
        // depends on them.
        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // With height 1000, label 50 and footer 100, textPadding is 850 and the default frame
        // height is 680.
        val textPadding = height - promotedLabel.measuredHeight - vastFooterLayout.measuredHeight
        var frameHeight = (textPadding * 0.8).toInt()
        var largeText = false
        val frameWidth: Int
        // Vertical video fills the whole view and blended video fills the full width over the
        // remaining height.
        if (vertical) {
            frameHeight = height
            frameWidth = width
        } else if (blend) {
            frameHeight = textPadding
            frameWidth = width
        } else {
            // Otherwise the frame is square: width 600 against 680 gives small text and a 600x600
            // frame, while width 800 gives large text and a 680x680 frame.
            largeText = width > frameHeight
            if (!largeText) frameHeight = width
            frameWidth = frameHeight
        }

        // Measures the text block at the chosen size; VAST items have no text block here.
        applyTextLayout(largeText, widthMeasureSpec, textPadding)

        // shrink the video if the text does not fit below it
        val needsMoreSpace = height <= videoText.measuredHeight + frameHeight + promotedLabel.measuredHeight

        // With height 1000, text 300, frame 680 and label 50, the sum 1030 is at least 1000, so
        // the text is remeasured at the large size and the frame gets what is left of textPadding.
        val frameHeightSpec = if (!vertical && needsMoreSpace) {
            applyTextLayout(true, widthMeasureSpec, textPadding)
            MeasureSpec.makeMeasureSpec(textPadding - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY)
        }

        // The frame width stays as chosen above even when its height is reduced.
        measureChildView(videoFrame, MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY), frameHeightSpec)

        setMeasuredDimension(width, height)
    }

    override fun getItem(): FeedItem? = feedItem

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {}
    override fun isSelectable(actionId: Int): Boolean = false
    override fun getActionView(actionId: Int): View? = null

    /**
     * Recolors at once using the vertical flag from the last measure; blend also affects the next
     * size-change measurement.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        updateColors()
    }

    /**
     * Shows the poster's medium image in place of the video and sets the label, footer and play
     * button the same way the video state handler does.
     */
    fun showFallbackImage() {
        Load.with(context).load(if (feedItem != null && feedItem!!.posterImage != null) feedItem!!.posterImage.mediumURL else null).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (vast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
            promotedLabel.visibility = View.GONE
        }else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            promotedLabel.visibility = View.VISIBLE
        }
    }

    // Sizes the text block below a non-VAST video, using the larger text sizes when requested
    private fun applyTextLayout(largeText: Boolean, widthMeasureSpec: Int, height: Int) {
        // VAST items keep their layout unchanged. The height argument is only a hint, since the
        // text is measured with UNSPECIFIED and takes its natural height.
        if (!vast) {
            val res = resources
            val title = res.getDimensionPixelSize(if (largeText) R.dimen.vertical_video_headline_title_textsize else R.dimen.vertical_video_title_textsize)
            val description = res.getDimensionPixelSize(if (largeText) R.dimen.vertical_video_headline_description_textsize else R.dimen.vertical_video_description_textsize)
            val hpad = res.getDimensionPixelSize(if (largeText) R.dimen.vertical_video_headline_padding_sides else R.dimen.vertical_video_padding_sides)
            val vpad = res.getDimensionPixelSize(if (largeText) R.dimen.vertical_video_headline_padding else R.dimen.vertical_video_padding)

            this.title.applyTextSize(TypedValue.COMPLEX_UNIT_PX, title)
            this.description.applyTextSize(TypedValue.COMPLEX_UNIT_PX, description)
            this.callToActionView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, description)
            this.videoText.setPadding(hpad, vpad, hpad, vpad)
            measureChildView(videoText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val hpad = paddingLeft
        val contentRight = width - paddingRight
        val height = b - t
        // VAST vertical puts the footer at the bottom over a full-bleed video; horizontal stacks
        // video and footer as one block centered in the view.
        if (vast) {
            if (vertical) {
                layoutVerticalGravity(vastFooterLayout, height - paddingBottom, hpad, contentRight, Gravity.CENTER_VERTICAL)
                layoutHorizontalGravity(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                if (!blend) {
                    // Centers the video and footer block: height 1000, video 600 and footer 100
                    // put the frame top at 150.
                    val videoFrameHeight = (height - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                    layoutHorizontalGravity(videoFrame, videoFrameHeight, 0, width, Gravity.CENTER)
                    // Half of the unused height inside the video view is deducted so the footer
                    // touches the visible picture: measured 600 and scaled 400 give 100, so the
                    // footer top is 650.
                    val possibleBlankSpace = (videoView.measuredHeight - videoView.scaledHeight) / 2//accounts for blank space in video
                    val footerTop = videoFrameHeight + videoView.measuredHeight - possibleBlankSpace
                    layoutHorizontalGravity(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
                } else {
                    val videoPadding = resources.getDimensionPixelSize(R.dimen.cover_item_icon_margin)
                    val footerPadding = resources.getDimensionPixelSize(R.dimen.vast_footer_padding_vertical)
                    // Blended VAST sets padding on the view and a top padding on the footer while
                    // laying out, and that padding takes effect from the next measure.
                    setPadding(videoPadding, footerPadding, videoPadding, footerPadding)
                    vastFooterLayout.setPadding(0, videoPadding, 0, 0)
                    val videoFrameHeight = (height - videoFrame.measuredHeight - vastFooterLayout.measuredHeight) / 2
                    // The footer is placed at the frame top plus the value layoutHorizontalGravity
                    // returns for the frame.
                    val footerTop = videoFrameHeight + layoutHorizontalGravity(videoFrame, videoFrameHeight, 0, width, Gravity.CENTER)
                    layoutHorizontalGravity(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
                }
            }
        } else {
            // Plain ads always start with the promoted label at the top.
            layoutHorizontalGravity(promotedLabel, 0, hpad, contentRight, Gravity.NO_GRAVITY)
            if (vertical) {
                // Vertical plain video puts the text near the bottom, headline_elements_height
                // above the bottom edge, over a full-bleed video.
                layoutVerticalGravity(videoText, height - resources.getDimensionPixelSize(R.dimen.headline_elements_height), hpad, contentRight, Gravity.CENTER_VERTICAL)
                layoutHorizontalGravity(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // Horizontal plain video stacks the label, the video frame and the text.
                layoutHorizontalGravity(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
                layoutHorizontalGravity(videoText, videoFrame.bottom, hpad, contentRight, Gravity.CENTER_VERTICAL)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        updateColors()
        // Adds underlining to the call to action while keeping its other paint flags.
        callToActionView.setPaintFlags(callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
        // State events drive the chrome: VAST shows its footer, plain ads show the label and play
        // button, and the spinner shows only while preparing.
        videoView.videoStateObservable.doOnNext { event ->
            when (event.message) {
                FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Paused, FLFlippableVideoView.Message.Stopped -> {
                    if (vast) {
                        vastFooterLayout.visibility = View.VISIBLE
                        playButton.visibility = View.GONE
                        promotedLabel.visibility = View.GONE
                    }else {
                        vastFooterLayout.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                        promotedLabel.visibility = View.VISIBLE
                    }
                    progressBar.visibility = View.GONE
                }
                FLFlippableVideoView.Message.Preparing -> progressBar.visibility = View.VISIBLE
                // A pending seek is applied once and then cleared; 0 or -1 means playback starts
                // from the beginning.
                FLFlippableVideoView.Message.Prepared -> if (seekPosition > 0) {
                    videoView.seekToPosition(seekPosition)
                    seekPosition = -1
                }
                // Player errors are logged, and the poster image replaces the video only when the
                // item has one.
                FLFlippableVideoView.Message.Error -> {
                    FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                    if (feedItem != null && feedItem?.posterImage != null) showFallbackImage()
                }
                else -> {}
            }
        }.subscribe(SubscriberAdapter())
    }

    /**
     * Must run before the next size-change measure, since onMeasure reads the item, video info and
     * mode set here.
     */
    override fun bind(sect: Section, item: FeedItem) {
        section = sect
        this.feedItem = item
        videoInfo = feedItem?.videoInfo
        vast = feedItem?.vast != null

        updateColors()

        // The mode's chrome stays invisible, keeping its space, until a video state event or the
        // fallback shows it.
        if (vast) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            promotedLabel.visibility = View.INVISIBLE
        }

        // VAST video plays once without looping; its label and button are hidden when there is no
        // text.
        if (vast) {
            videoView.setLooping(false)
            vastLabel.setTextOrGone(item.reason?.text)
            vastCallToActionButton.setTextOrGone(if (item.cta_text != null) item.cta_text else item.callToActionText)
            // Saves the position (or -1 if duration is unknown) before opening the VAST
            // click-through URL.
            vastCallToActionButton.setOnClickListener { _ ->
                seekPosition = if (videoView.getDuration() <= 0) -1 else videoView.getCurrentPosition()

                FLAdManager.submitClickTracking(feedItem?.clickValue, VastHelper.getClickTrackingUrls(feedItem), feedItem?.flintAd)
                FLAdManager.openAdUrl(context, section, feedItem?.flintAd, VastHelper.getClickThroughUrl(feedItem))
            }
        } else {
            title.text = item.title
            description.text = item.description
            // Uses cta_text first and falls back to callToActionText.
            callToActionView.setTextOrGone(item.cta_text ?: item.callToActionText)
        }
        // Tags the view with its item.
        tag = item
    }

    override fun getView(): VideoAdItemView = this

    override fun isDecorated(): Boolean = false

    /**
     * Applies the same text color to title, description, call to action and label, and one
     * background color to view, frame and video.
     */
    private fun updateColors() {
        val textColor: Int
        var backgroundColor = Color.BLACK
        // Only horizontal blend uses a white background. Every other case uses the item's colors,
        // falling back to white text on a black background.
        if (blend && !vertical) {
            textColor = ContextCompat.getColor(context, R.color.gray_medium_light)
            backgroundColor = ContextCompat.getColor(context, R.color.white)
            title.typeface = FlipboardManager.instance.getBlendTitleTypeface()
        } else {
            // Item color strings are parsed with ColorFilterUtil; black is the background when the
            // item has none.
            val itemTextColor = feedItem?.textColor
            textColor = if (itemTextColor != null) ColorFilterUtil.parseColor(itemTextColor) else Color.WHITE
            feedItem?.backgroundColor?.let { backgroundColor = ColorFilterUtil.parseColor(it) }
            title.typeface = FlipboardManager.instance.getTitleTypeface()
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        sessionTracker.onVisibilityChanged(visible)
        var timeSinceLastTrack: Long = 0
        // The first call reports 0; later calls report ms since the previous change, so changes at
        // 10000 and 12500 give 2500.
        if (lastTrackedTime >= 0.01) {
            timeSinceLastTrack = SystemClock.elapsedRealtime() - lastTrackedTime
        }
        // Moat tracking uses the previous tracker, whichever is returned is kept for the next
        // call.
        moatTracker = MoatHelper.updateTracking(this, moatTracker, feedItem?.flintAd, visible, section, timeSinceLastTrack, "layout")
        lastTrackedTime =  SystemClock.elapsedRealtime()
    }

    override fun subscribeAds() {
        // The VAST impression fires on the first call only, even if the flint ad is missing then.
        if (vast && !impressionFired) {
            impressionFired = true
            if (feedItem?.flintAd != null) {
                // Combines the flint ad's and the VAST ad's impression URLs into one tracked
                // impression.
                val urls = ArrayList<String>()
                feedItem!!.flintAd.impression_tracking_urls?.let { urls.addAll(it) }
                feedItem?.vast?.ad?.impression?.let { urls.addAll(it) }
                FLAdManager.trackImpression(feedItem!!.flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, urls)
            }

        }

        // Loops are counted fresh for each impression. Only events for this exact ad object (by
        // identity) are counted. An earlier impression's subscription is ended first.
        loopCount.set(0)
        adSubscription?.unsubscribe()
        adSubscription = FLAdManager.impressionBus.events().doOnNext { ad ->
            if (ad === feedItem?.flintAd) {
                loopCount.incrementAndGet()
            }
        }.subscribe()
    }

    /**
     * Reports the metrics collected since subscribeAds, then ends loop counting, so it should
     * follow subscribeAds.
     */
    override fun logAdViewed(duration: Long) {
        val metricValues = videoInfo?.metric_values
        val loopURL = metricValues?.loops
        if (loopURL != null) {
            // Loops are reported only for a visible video, as the view's loop count plus one, and
            // that count is then reset.
            if (videoView.visibility == View.VISIBLE) {
                FLAdManager.submitMetricValue(videoInfo?.metric_values?.loops, (videoView.getLoopCount() + 1).toLong(), item?.flintAd)
                videoView.resetLoopCount()
            }
        }

        val watchedTimeURL = videoInfo?.metric_values?.playback_duration
        if (watchedTimeURL != null) {
            // Watched time is sent only when more than 1 ms was watched.
            val watchedMs = videoView.getTotalWatchedTime()
            if (watchedMs > 1) {
                FLAdManager.submitMetricValue(watchedTimeURL, watchedMs, item?.flintAd)
            }
        }

        if (feedItem?.adMetricValues?.viewed != null) {
            val loops = loopCount.get()
            // A loop count of 0 is sent as null.
            FLAdManager.logViewed(feedItem?.adMetricValues?.viewed, duration, null, if (loops == 0) null else loops)
        }
        // This drops the ad event subscription made in subscribeAds.
        adSubscription?.unsubscribe()
        adSubscription = null
    }
}
