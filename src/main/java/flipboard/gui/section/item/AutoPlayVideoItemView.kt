/*
 * Shows a video feed item as a black, edge-to-edge page with a title, publisher attribution,
 * action bar and either an inline video or a still preview with a play button. When auto-play is
 * allowed, bind sets the video URL and listens to video state events to show or hide the spinner.
 * Otherwise it loads the preview image instead. onMeasure fits a 16:9 video into the space below
 * the top offset and above the action bar, and keeps text only where it fits; onLayout centres
 * that block. Carousel and page callbacks start, pause or arm playback and report display to the
 * usage tracker.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.StoryBoardCarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Load
import flipboard.util.VideoUtil
import rx.Subscription

import butterknife.bindDimen
import butterknife.bindView

class AutoPlayVideoItemView(context: Context) : FLViewGroup(context), StoryBoardCarouselPage, SectionViewHolder, FLViewIntf {
    /**
     * Both are lateinit, so bind must run before getItem, setCarouselPageActive or onPageSelected,
     * or they throw.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Space kept clear at the top, set through setTopOffset; onMeasure and onLayout both reserve
     * it above the video.
     */
    private var topOffset: Int = 0
    /**
     * Held so that a later bind can end the previous item's video state subscription before
     * starting a new one.
     */
    private var videoStateSubscription: Subscription? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    override fun getItem(): FeedItem = feedItem

    override fun getView(): AutoPlayVideoItemView = this

    override fun isEdgeToEdge(): Boolean = true

    private val videoView: FLFlippableVideoView by bindView(R.id.video_view)
    private val titleTextView: TextView by bindView(R.id.title)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.publisher_attribution)
    private val previewImageView: FLMediaView by bindView(R.id.preview_image)
    private val progressBar: ProgressBar by bindView(R.id.video_progress_bar)
    private val playButton: ImageView by bindView(R.id.button_play)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val itemSpace: Int by bindDimen(R.dimen.item_space)

    /**
     * The stored flag is ANDed with the app-wide auto-play setting on every read, so setting it
     * true cannot enable playback while that setting is off.
     */
    var allowAutoPlay: Boolean = true
        get() = field && VideoUtil.isAutoPlayEnabled()

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.auto_play_video_item_view, this)

        // Taps on the play button are forwarded as a click on this whole view, so whatever click
        // listener the item view has handles them.
        playButton.setOnClickListener { performClick() }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // Tablets get an item_space inset on all four sides; phones keep whatever padding the view
        // already has.
        if (FlipboardApplicationHelper.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrGone(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val previewImage = item.availableImage
        // The gray background stays visible while the image loads and whenever the item has no
        // image with a valid URL.
        previewImageView.setBackgroundColor(resources.getColor(R.color.gray_dark))
        if (previewImage != null && previewImage.hasValidUrl()) {
            Load.with(context).placeholder(R.color.gray_dark).load(previewImage).into(previewImageView)
        }
        // Auto-play shows the video and spinner and hides the preview and play button; otherwise
        // the reverse.
        videoView.setVisibility(if (allowAutoPlay) View.VISIBLE else View.GONE)
        progressBar.setVisibility(if (allowAutoPlay) View.VISIBLE else View.GONE)
        previewImageView.setVisibility(if (allowAutoPlay) View.GONE else View.VISIBLE)
        playButton.setVisibility(if (allowAutoPlay) View.GONE else View.VISIBLE)
        if (allowAutoPlay) {
            // No URL is set when auto-play is off, so the video view is only given a URL on the
            // auto-play path.
            videoView.setVideoUrl(item.h264URL)
        }
        // Playback ends at the last frame instead of restarting.
        videoView.setLooping(false)

        val videoStateObservable = videoView.videoStateObservable
        // The spinner is shown while preparing or buffering and hidden once the state is playing,
        // paused, stopped or buffered. Errors are only tracked and leave the spinner unchanged. A
        // null message is ignored. An earlier item's subscription is ended first.
        videoStateSubscription?.unsubscribe()
        videoStateSubscription = videoStateObservable.subscribe(object : SubscriberAdapter<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateEvent) {
                videoStateMessage.message?.run {
                    when (this) {
                        FLFlippableVideoView.Message.Playing,
                        FLFlippableVideoView.Message.Paused,
                        FLFlippableVideoView.Message.Stopped,
                        FLFlippableVideoView.Message.Buffered -> {
                            progressBar.visibility = View.GONE
                        }
                        FLFlippableVideoView.Message.Preparing,
                        FLFlippableVideoView.Message.Buffering -> {
                            progressBar.visibility = View.VISIBLE
                        }
                        FLFlippableVideoView.Message.Error -> {
                            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted,
                                    "autoplay_video_mediaplayer_error")

                        }
                        else -> {
                        }
                    }
                }
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Width and height available to children after padding; contentHeight is the limit the
        // stacked children must fit into.
        var childWidth = widthSize - paddingLeft - paddingRight
        val childMaxHeight = heightSize - paddingTop - paddingBottom
        val contentHeight = childMaxHeight

        // Starts at the top offset, then grows by the action bar, video, title and attribution in
        // turn.
        var maxHeight = topOffset

        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        maxHeight += getMeasuredChildHeight(itemActionBar)

        val availableHeight = contentHeight - maxHeight

        // Default to 16:9 aspect ratio, but reduce width if it doesn't all fit
        var videoHeight = childWidth * 9 / 16
        // Example: width 1080 gives 1080*9/16 = 607; with only 450 available the height becomes
        // 450 and the width 450*16/9 = 800, keeping 16:9.
        if (videoHeight > availableHeight) {
            videoHeight = availableHeight
            childWidth = videoHeight * 16 / 9
        }

        measureChildView(videoView, View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        measureChildView(previewImageView, View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        maxHeight += videoHeight

        // Reset to visible on every pass so that a title hidden by an earlier, shorter measure can
        // return when space allows.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // If there is extra space, show text below image
        if (maxHeight < contentHeight) {
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            maxHeight += getMeasuredChildHeight(titleTextView)
            if (maxHeight > contentHeight) {
                // If there isn't enough room, hide the title and attribution rather than show some of them
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                maxHeight += getMeasuredChildHeight(publisherAttributionView)
                if (maxHeight > contentHeight) {
                    // Hide the attribution rather than showing some of it
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        // Children are measured above; FLViewGroup's onMeasure settles this view's own size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        // The video block may not start above this line, so it never sits under the top offset.
        val topMin = contentTop + topOffset

        // The action bar is pinned to the bottom; subtracting the value returned for it from
        // contentBottom gives the lower bound for the centred content.
        val itemActionBarBottom = contentBottom - layoutChildFromBottom(itemActionBar, contentBottom, contentLeft, contentRight,
                Gravity.CENTER)

        val availableHeight = itemActionBarBottom - topMin
        val imageHeight = Math.max(getMeasuredChildHeight(videoView), getMeasuredChildHeight(previewImageView))

        // Count the size of the content we have (if we have text)
        val contentHeight = getMeasuredChildHeight(publisherAttributionView) +
                getMeasuredChildHeight(titleTextView) +
                imageHeight
        // Center the content vertically between the top offset and the action bar
        val centeredTop = topMin + (availableHeight / 2 - contentHeight / 2)

        // Example: topMin 100, available 800, content 600 gives centeredTop = 100 + 400 - 300 =
        // 200. The preview and video share that top, so only the visible one shows there.
        layoutChildFromTop(previewImageView, centeredTop, contentLeft, contentRight, Gravity.CENTER)
        layoutChildFromTop(videoView, centeredTop, contentLeft, contentRight, Gravity.CENTER)

        // The spinner and play button are centred within the video's rectangle so they sit over
        // the video or preview.
        layoutChildInBounds(progressBar, contentLeft, centeredTop, contentRight, centeredTop + imageHeight)
        layoutChildInBounds(playButton, contentLeft, centeredTop, contentRight, centeredTop + imageHeight)
        var nextTop = centeredTop + imageHeight
        // The title's returned height moves the attribution down below it.
        nextTop += layoutChildFromTop(titleTextView, nextTop, contentLeft, contentRight, Gravity.START)
        layoutChildFromTop(publisherAttributionView, nextTop, contentLeft, contentRight, Gravity.START)
    }

    /**
     * Only action id 0 is answered, by the action bar; every other id gives null.
     */
    override fun getActionView(actionId: Int): View? {
        when (actionId) {
            0 -> return itemActionBar.getActionView(actionId)
        }
        return null
    }

    /**
     * Only id 0 gets the listener, and nothing happens if the action bar has no view for it.
     */
    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {
        when (actionId) {
            0 -> itemActionBar.getActionView(actionId)?.run { setOnClickListener(onClickListener) }
        }
    }

    /**
     * Always accepts the offset; it takes effect on the next measure and layout.
     */
    override fun setTopOffset(offset: Int): Boolean {
        topOffset = offset
        return true
    }

    /**
     * Display is reported on every activation. Playback is started or paused only when auto-play
     * is allowed, so with it off the user must start the video.
     */
    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        if (active) {
            sectionViewUsageTracker?.onItemDisplayed(section, feedItem)
        }
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.startPlayback()
            } else {
                videoView.pausePlayback()
            }
        }
    }

    override fun onPageSelected(storyboard: Boolean) {
        // A null parent group counts as not a storyboard, so such items still arm auto-play and
        // report display here.
        if (!(feedItem.parentGroup?.isStoryBoard ?: false)) {
            if (allowAutoPlay) {
                videoView.setAutoPlay(true)
            }
            sectionViewUsageTracker?.onItemDisplayed(section, feedItem)
        }
    }
}
