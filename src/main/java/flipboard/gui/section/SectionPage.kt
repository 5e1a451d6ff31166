/*
 * Shows one page of a section feed as a ViewGroup, taking its items and template from a Group and
 * holding one SectionViewHolder per item, each placed in the template area with the same index.
 * Holders are added in area order through addItemViewHolder; once the template is full, a divider
 * overlay is added and the header is raised above everything, and bindItems then binds data and
 * sets padding. onMeasure works out subViewsPortrait and the height left after the header and
 * scrubber, and onLayout reuses that state, so layout depends on a prior measure. When the page
 * becomes visible it logs item, ad and pagebox events. While attached it listens to user events,
 * swapping hidden or muted items for message placeholders and putting them back when a source is
 * unmuted.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

import flipboard.app.FlipboardApplicationHelper
import flipboard.app.flipping.FlippableChild
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLTextIntf
import flipboard.gui.hints.HintOverlayView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.PageboxView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionViewHolder
import flipboard.json.JsonSerializationWrapper
import flipboard.model.FeedItem
import flipboard.model.HintType
import flipboard.model.SectionPageTemplate
import flipboard.service.FLAdManager
import flipboard.service.FlCrashListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.Observer
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.usage.UsageHelper
import flipboard.util.FlipboardUtil
import flipboard.util.Log
import flipboard.util.ViewSessionTracker
import flipboard.util.bindTo

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import net.hockeyapp.android.ExceptionHandler

import rx.Observable
import rx.Subscription

/**
 * The paging overrides further down return 0 or do nothing, so the flipping container sees this
 * page as a single unit.
 */
open class SectionPage(context: Context,
                       val group: Group,
                       val section: Section,
                       private val viewUsageTracker: SectionViewUsageTracker?,
                       val navFrom: String) : ViewGroup(context), FlippableChild, HintOverlayView.HintTargetSelector, FLViewIntf, ViewSessionTracker.Callbacks {
    /**
     * When set, its measuredChildHeight is taken off the item height in both onMeasure and
     * onLayout, and drawWithScrubber draws it over the page.
     */
    var scrubber: SectionScrubber? = null
    private var itemDividerView: SectionPageItemDividerView? = null
    private var adSubscription: Subscription? = null
    var topicCoverPage: Boolean = false
    var profileCoverPage: Boolean = false
    var imagePage: Boolean = false
    var coverPage: Boolean = false
    /**
     * When true, items whose area starts at y=0 are measured taller by the header height and laid
     * out from the top of the page, behind the header; the flag is also passed to the divider
     * view.
     */
    var fullBleed: Boolean = false
    var useGradient: Boolean = true
    var openedFromThirdParty: Boolean = false
    var alwaysHideSeparator = false
    var headerBackground: Boolean = false
    /**
     * Added to the section when the page is attached, then removed and cleared when it is
     * detached, so it must be set before attachment to have any effect.
     */
    var sectionObserver: Observer<Section, Section.Message, Any>? = null
    var titleHidden: Boolean = false
    var mastheadClickListener: View.OnClickListener? = null

    var layouts: Log = Log.getLog("layouts")

    val mgr: FlipboardManager = FlipboardManager.instance

    /**
     * Set in onMeasure as width < height left for items; measureItems and onLayout pick template
     * areas by this value, while applyItemPadding goes by the configuration orientation.
     */
    var subViewsPortrait: Boolean = false

    var videoPage: Boolean = false
    var audioPage: Boolean = false
    var sectionTilePage: Boolean = false
    /**
     * On non-phone devices, clears the first item's left, right and bottom padding and keeps only
     * its top padding.
     */
    var fullMargin: Boolean = false
    /**
     * Set from group.items in init; index i here must match holder i and template area i, because
     * every per-item loop indexes all three together.
     */
    var items: List<FeedItem> = emptyList()
    var itemViewHolders: MutableList<SectionViewHolder>
    private val sectionPadding: Int
    private val sessionTracker: ViewSessionTracker
    /**
     * Counts impression-bus events for the first group item's ad; subscribeAds resets it and
     * logAdViewed reports it.
     */
    private val impressionCount: AtomicInteger = AtomicInteger(0)
    val template: SectionPageTemplate
    var headerView: SectionHeaderView? = null

    init {
        sectionPadding = getResources().getDimensionPixelSize(2131689770)
        // The tracker is passed every visibility change from onVisibilityChanged and calls back
        // into this page through ViewSessionTracker.Callbacks.
        sessionTracker = ViewSessionTracker(this)
        // ViewGroups skip onDraw by default; this makes the framework call it for the page.
        setWillNotDraw(false)
        template = group.template
        items = group.items
        itemViewHolders = ArrayList<SectionViewHolder>()

        // Sticky groups get no header, so every later header access is null-checked and the header
        // height counts as 0.
        if (!group.sticky) {
            // The header is added before any item view, so item views draw above it until
            // addItemViewHolder brings it to the front.
            headerView = inflate(getContext(), 2130903406, null) as SectionHeaderView
            addView(headerView)
        }
    }

    fun setIsOpenedFromThirdParty(value: Boolean) {
        openedFromThirdParty = value
    }

    fun setHeaderBackground(color: Int) {
        headerBackground = true
        useGradient = false
        setBackgroundColor(color)
    }

    /**
     * Picks one of two background resources and returns its argument unchanged, so the call can be
     * used as a value.
     */
    fun setHeaderBackgroundStyle(value: Boolean): Boolean {
        headerBackground = value
        useGradient = false
        setBackgroundResource(if (value) 2131820873 else 2131820560)
        return value
    }

    /**
     * Puts a generic message view in place of each holder showing itemToHide, at the same index,
     * so holders stay lined up with items and areas. One removal is matched by one insertion, so
     * the list size and loop bounds hold, and the loop goes on after a match. The new child is
     * added last in the child order, which does not matter for position because onLayout places
     * views by holder index.
     */
    fun replaceItemWithMessage(itemToHide: FeedItem, messageResId: Int) {
        val count = itemViewHolders.size
        for (index in 0..count - 1) {
            val holder = itemViewHolders[index]
            if (holder.item != null && holder.item == itemToHide) {
                itemViewHolders.remove(holder)
                removeView(holder.view)

                val messageViewHolder = GenericSectionItemView(getContext(), this)
                // The message layout must contain an FLTextIntf with this id; otherwise the cast
                // throws.
                val textView = messageViewHolder.view.findViewById<View>(2131886646) as FLTextIntf
                textView.setText(getResources().getString(messageResId))
                itemViewHolders.add(index, messageViewHolder)
                addView(messageViewHolder.view)

                // The original holder is kept, keyed to its placeholder, until the UNMUTED_SOURCE
                // handler puts it back.
                hiddenViewHolders.put(holder, messageViewHolder)
            }
        }
    }

    /**
     * Without a header view (sticky groups), only the two flags change.
     */
    fun hideHeaderTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeparator = true
    }

    /**
     * Sets each item view's padding from its template area. On non-phones, items get
     * sectionPadding at the top and bottom and on inner edges, and sidewaysPadding on edges that
     * touch the page side; full-bleed areas and some item kinds get zero instead. On phones, only
     * pages with more than one item are changed. Both paddings here are the arguments from
     * bindItems and hide the field of the same name.
     */
    private fun applyItemPadding(sectionPadding: Int, sidewaysPadding: Int) {
        val portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT

        val itemCount = itemViewHolders.size
        val items = items

        if (!FlipboardApplicationHelper.isPhone) {
            for (i in 0..itemCount - 1) {
                val view = itemViewHolders[i].view
                val area = template.getAreas(portrait)[i]
                val item = items[i]
                if (FlipboardApplicationHelper.isPhone && (item.type == null || item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                    continue
                }
                // Full-bleed areas keep the view's current padding, unless the item is untyped or
                // an image, in which case the padding is cleared.
                if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                    continue
                }
                if (item.isVideo && FlipboardApplicationHelper.isPhone) {
                    view.setPadding(0, 0, 0, 0)
                    continue
                }
                if (item.isSection || item.isAudio) {
                    view.setPadding(0, 0, 0, 0)
                    continue
                }
                // Example: x=0 with width 0.5 gets sidewaysPadding on the left and sectionPadding
                // on the right; x=0.5 with width 0.5 reaches exactly 1, so it gets sectionPadding
                // on the left and sidewaysPadding on the right.
                val leftPadding = if (area.getX(portrait) == 0f) sidewaysPadding else sectionPadding
                val rightPadding = if ((area.getX(portrait) + area.getWidth(portrait) == 1f)) sidewaysPadding else sectionPadding
                view.setPadding(leftPadding, sectionPadding, rightPadding, sectionPadding)
            }
            // Runs after the loop, so it overrides the first item's area-based padding; posts and
            // untyped items keep theirs.
            if (fullBleed) {
                if (items.isNotEmpty() && items[0].type != null && !items[0].isPost()) {
                    itemViewHolders[0].view.setPadding(0, 0, 0, 0)
                }
            }
            if (fullMargin) {
                val view = itemViewHolders[0].view
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        } else {
            // Inner side padding is only set on full-bleed pages or pages whose first item is an image or video
            if (items.size > 1) {
                for (i in 0..itemCount - 1) {
                    // The test reads the first item for every index, so either every holder gets
                    // inner padding or none does.
                    val item = items[0]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(portrait)[i]
                        val view = itemViewHolders[i].view
                        var left = view.paddingLeft
                        var top = view.paddingTop
                        var right = view.paddingRight
                        var bottom = view.paddingBottom
                        val padding = getResources().getDimensionPixelSize(2131689559)
                        // A side gets the fixed inner padding only when it is not at the page
                        // edge; any other side keeps its current value. Example: x=0.5, width 0.5
                        // gets left padding only, and x=0, width 0.5 gets right padding only,
                        // since 0.5 < 0.99.
                        if (area.getX(portrait) > 0) {
                            left = padding
                        }
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) {
                            right = padding
                        }
                        view.setPadding(left, top, right, bottom)
                    }
                }
            }
        }
    }

    /**
     * The order of addition decides which template area a holder fills. Holders beyond
     * template.numberOfItems are logged and dropped.
     */
    fun addItemViewHolder(viewHolder: SectionViewHolder) {
        if (itemViewHolders.size >= template.numberOfItems) {
            Log.main.warn("Too many items added to page, max allowed: %s", template.numberOfItems)
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)

        // This runs only at the moment the count reaches the template's item count, so a page that
        // never fills its template gets no divider and no header reordering.
        if (itemViewHolders.size == template.numberOfItems) {
            //Once all item views have been added, add the divider view that draws the borders on top of the items,
            //except on section tile pages.
            if (!sectionTilePage) {
                itemDividerView = SectionPageItemDividerView(getContext())
                itemDividerView!!.setup(template, items, itemViewHolders, fullBleed)
                addView(itemDividerView)
            }
            if (headerView != null) {
                // Raised last so the header draws above the items and the divider, which
                // full-bleed items laid out behind it rely on.
                bringChildToFront(headerView)
            }
        }
    }

    /**
     * Maps each original holder taken out by replaceItemWithMessage to the placeholder that
     * replaced it; the UNMUTED_SOURCE handler uses the placeholder's index to put the original
     * back.
     */
    val hiddenViewHolders = HashMap<SectionViewHolder, GenericSectionItemView>()


    /**
     * Returns null when the page has no items or the hint type is not one handled here. For item
     * flips, it takes the first non-null hint view from the holders in order. For the sections
     * hint, it uses a visible child of the header title and falls back to the title itself.
     */
    override fun findHintTarget(@HintType.Id hintType: String): View? {
        var view: View? = null
        if (items.isNotEmpty()) {
            when (hintType) {
                "hint_item_flips" -> {
                    view = itemViewHolders
                            .map { it.getHintView(0) }
                            .filterNotNull()
                            .firstOrNull()
                }
                "hint_nyt_sections" -> {
                    view = headerView?.toolbar?.titleView
                    if (view != null) {
                        view = view.findViewById(2131887158)
                        if (view == null || view.visibility != View.VISIBLE) {
                            view = headerView?.toolbar?.titleView
                        }
                    }
                }
            }
        }
        return view
    }

    /**
     * Example: h=1000, a scrubber of 100 and a header of 150 leave 750 for items; with w=600,
     * subViewsPortrait is true because 600 < 750. Items are measured again when more than one
     * right-image post is present.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        var availableHeight = h
        val scrubberView = scrubber
        if (scrubberView != null) {
            // The scrubber is measured only while it has no height yet; later passes reuse that
            // first measurement.
            if (scrubberView.getMeasuredHeight() == 0) {
                scrubberView.measure(widthMeasureSpec, heightMeasureSpec)
            }
            availableHeight -= scrubberView.measuredChildHeight
        }

        //Measure the header view and save how much height it requires. If it is not being displayed, then
        //still prepare the height value to be used elsewhere.
        var headerHeight = 0
        if (headerView != null && headerView!!.visibility != View.GONE) {
            // An exact width with an unspecified height lets the header choose its own height.
            headerView!!.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.UNSPECIFIED))
            headerHeight = headerView!!.measuredHeight
        }
        //Reduce the height to use for item views by the amount the header is taking up
        availableHeight -= headerHeight

        // Compares against the item area rather than the whole view. Example: w=700, h=1000 and a
        // 350 header leave 650, which selects the landscape areas.
        subViewsPortrait = w < availableHeight

        measureItems(w, availableHeight, itemViewHolders, 0)

        var spaceTakenByRightImagePosts = 0
        var rightImagePostCount = 0

        // Adds up the image widths that PostItemPhone views chose in the first pass, counting only
        // items that isRightImageItem accepts.
        for (i in 0..itemViewHolders.size - 1) {
            val view = itemViewHolders.get(i).view
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]
            if (isRightImageItem(item, area, view)) {
                val postItemView = view as PostItemPhone
                spaceTakenByRightImagePosts += postItemView.imageWidth
                rightImagePostCount++
            }
        }

        // Example: two right-image posts with image widths 200 and 300 are both measured again
        // with 250; integer division drops any remainder. A single such post keeps its own width.
        if (rightImagePostCount > 1) {
            // give all right-image posts the same, averaged image width
            val sameImageWidth = spaceTakenByRightImagePosts / rightImagePostCount
            measureItems(w, availableHeight, itemViewHolders, sameImageWidth)
        }

        // The divider is measured to the full page height, including the header and scrubber
        // space, unlike the items.
        if (itemDividerView != null) {
            itemDividerView!!.setSubViewsOrientation(subViewsPortrait)
            itemDividerView!!.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        }

        setMeasuredDimension(w, h)
    }

    /**
     * True only for a non-null item shown in a PostItemPhone whose area width is 1, on a page with
     * more than one item, in a section whose meta is not numbered, and with one of the two
     * image-right layouts.
     */
    private fun isRightImageItem(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        if (item != null && view is PostItemPhone
                && area.width == 1f
                && items.size > 1
                && !section.meta.numbered) {
            val layouting = view.layout
            if (layouting != null &&
                    (layouting == PostItemPhone.Layout.IMAGE_RIGHT_FULL_HEIGHT ||
                            layouting == PostItemPhone.Layout.IMAGE_RIGHT)) {
                return true
            }
        }
        return false
    }

    /**
     * Measures each holder's view to exactly its template area scaled to w by h, cut back so it
     * does not pass the right or bottom edge. A non-zero postImageWidth means only right-image
     * posts are measured again, after their image width is set to that value; zero means every
     * item is measured.
     */
    private fun measureItems(w: Int, h: Int, itemViewHolders: List<SectionViewHolder>, postImageWidth: Int) {
        val onlyRightImageItems = postImageWidth != 0
        for (i in 0..itemViewHolders.size - 1) {
            val view = itemViewHolders.get(i).view
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items.get(i)
            if (onlyRightImageItems && !isRightImageItem(item, area, view)) {
                continue
            }
            // Example: w=600, h=750 and an area with x=0.5, width 0.5, y=0, height 0.4 give childX
            // 300, childWidth 300 and childHeight 300.
            var childWidth = (w * area.getWidth(subViewsPortrait)).toInt()
            var childHeight = (h * area.getHeight(subViewsPortrait)).toInt()
            var maxHeight = h

            if (fullBleed && area.getY(subViewsPortrait) == 0f && headerView != null && headerView!!.visibility != View.GONE) {
                //If fullBleed is set, then the view starts at the top of the screen behind the header view, so it is
                //made taller by the header's height.
                childHeight += headerView!!.measuredHeight
                // With a 150 header, the example area becomes 450 tall and may extend down to 900,
                // since it starts behind the header.
                maxHeight += headerView!!.measuredHeight
            }
            val childX = (w * area.getX(subViewsPortrait)).toInt()
            val childY = (h * area.getY(subViewsPortrait)).toInt()

            //Don't allow the view to be measured past the screen boundaries.
            childWidth = Math.min(w - childX, childWidth)
            // Example: h=750 and an area with y=0.8, height 0.4 give childY 600, so a height of
            // 300 is cut to 150.
            childHeight = Math.min(maxHeight - childY, childHeight)
            if (onlyRightImageItems) {
                val postItemView = view as PostItemPhone
                postItemView.imageWidth = postImageWidth
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY))
        }
    }

    /**
     * Works out the scrubber and header heights the same way onMeasure does and places each view
     * at its area's offset below the header, using the size from onMeasure. Example: header 150,
     * usable height 750 and area y=0.4 give childY 450. Full-bleed areas at y=0 start at 0, behind
     * the header.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        var usableHeight = h

        val scrubberView = scrubber
        if (scrubberView != null) {
            usableHeight -= scrubberView.measuredChildHeight
        }

        val headerHeight = if (headerView != null && headerView!!.visibility != View.GONE) headerView!!.measuredHeight else 0
        usableHeight -= headerHeight

        val count = itemViewHolders.size
        for (i in 0..count - 1) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(subViewsPortrait)[i]
            val childX = (w * area.getX(subViewsPortrait)).toInt()
            val childY = if (fullBleed && area.getY(subViewsPortrait) == 0f) 0 else headerHeight + (usableHeight * area.getY(subViewsPortrait)).toInt()

            view.layout(childX, childY, childX + view.measuredWidth, childY + view.measuredHeight)
        }

        if (headerView != null && headerView!!.visibility != View.GONE) {
            // The header spans the full width at the top; its drawing order over the items comes
            // from bringChildToFront.
            headerView!!.layout(0, 0, w, headerView!!.measuredHeight)
        }

        if (itemDividerView != null) {
            // The divider is laid out from the page origin over the whole measured page.
            itemDividerView!!.layout(0, 0, itemDividerView!!.measuredWidth, itemDividerView!!.measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * Reports no inner pages; the paging overrides that follow do nothing.
     */
    override fun getPageCount(): Int {
        return 0
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun setCurrentPage(index: Int) {

    }

    override fun setNextViewIndex(direction: Int) {

    }

    /**
     * Binds item i to holder i, gives pagebox holders the group's pagebox, brings audio views up
     * to date with any audio already active, and then sets padding, so it must run after the
     * holders are added. An item with no holder is not bound: a non-fatal exception is saved with
     * the items as JSON and both counts, and binding carries on.
     */
    fun bindItems() {
        val itemCount = items.size
        val holderCount = itemViewHolders.size
        for (index in 0..itemCount - 1) {
            val item = items[index]
            if (index < holderCount) {
                val holder = itemViewHolders[index]
                holder.bind(section, item)
                if (holder is PageboxView) {
                    holder.setPagebox(group.pagebox)
                }
            } else {
                ExceptionHandler.saveException(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        Thread.currentThread(), object : FlCrashListener() {
                    override fun getDescription(): String {
                        return JsonSerializationWrapper.toJson(items) + "\n\nnumber of items = " +
                                itemCount + "\nnumber of itemViewHolders = " + holderCount
                    }
                })
            }
        }

        val audioManager = FLAudioManager.instance
        // Runs only while audio is playing or buffering, so a page built during playback shows the
        // current state.
        if (audioManager != null && (audioManager.isPlaying() || audioManager.isBuffering())) {
            updateAudioViews(if (audioManager.isPlaying()) FLAudioManager.AudioState.PLAYING else FLAudioManager.AudioState.BUFFERING,
                    audioManager.getCurrentItem())
        }

        // Regular pages use separate vertical and side dimensions; image, video and audio pages
        // use one dimension for both.
        if (!imagePage && !videoPage && !audioPage) {
            applyItemPadding(getResources().getDimensionPixelSize(2131689615), getResources().getDimensionPixelSize(2131689579))
        } else {
            applyItemPadding(getResources().getDimensionPixelSize(2131689953), getResources().getDimensionPixelSize(2131689953))
        }
    }

    private fun updateAudioViews(state: FLAudioManager.AudioState, item: FeedItem?) {
        itemViewHolders
                .map { it.view }
                .filterIsInstance<AudioView>()
                .forEach { it.updateAudioState(state, item) }
    }

    open fun shouldLogImpressions(): Boolean {
        return true
    }

    /**
     * On each change to visible, it gathers the items to log, expanding list-type items into their
     * referredByItems. Item-displayed events, load timing and rate-me counts are sent only while
     * group.needsRefresh is false, and that flag is then set, so this part runs once until the
     * flag is cleared elsewhere. Ad display URLs are logged on every visible change.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        sessionTracker.onVisibilityChanged(visible)
        if (visible && shouldLogImpressions()) {
            val itemsToLog = ArrayList<FeedItem>(items.size)
            for (item in this.items) {
                if (item.isType("list")) {
                    val referredByItems = item.referredByItems
                    if (referredByItems != null) {
                        itemsToLog.addAll(referredByItems)
                    }
                    continue
                }
                itemsToLog.add(item)
            }
            if (!group.needsRefresh) {
                // getAndSet(false) sends the load-time event once per section load, even if
                // several pages become visible.
                if (section.needsLoadTimeLogging.getAndSet(false)) {
                    var duration: Long = SystemClock.elapsedRealtime() - section.loadStartTime
                    FlipboardUsageManager.logEvent(UsageEvent.EventAction.timing, "cover_stories_load_time_to_content", null,
                            section.meta.remoteid, section.meta.partnerId, null, null, duration)

                    // Zeroing the start time after sending it stops later pages from logging
                    // application_create again.
                    if (FlipboardApplicationHelper.sessionStartTime > 0L) {
                        FlipboardUsageManager.logEvent(UsageEvent.EventAction.timing, "application_create", null,
                                section.meta.remoteid, section.meta.partnerId, null, null,
                                FlipboardApplicationHelper.sessionStartTime)
                        FlipboardApplicationHelper.sessionStartTime = 0L
                    }
                }
                // Works on itemsToLog, the list built above, rather than on items itself.
                Observable.just(itemsToLog).applySchedulers().subscribe { feedItems ->

                    feedItems.forEach { item ->
                        UsageHelper.logItemDisplayed(section, item)

                        // RateMe Impression
                        if (item.isRateMe) {
                            // The stored count goes up by one for each rate-me item shown.
                            // Example: a stored 2 becomes 3, and the event reports 3.
                            val count: Int = FlipboardManager.instance.sharedPrefs.getInt("rate_me_shown_count", 0) + 1
                            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                                    .set(UsageEvent.CommonEventData.type, "rate_app")
                                    .set(UsageEvent.CommonEventData.number_items, count)
                                    .submit()
                            FlipboardManager.instance.sharedPrefs.edit().putInt("rate_me_shown_count", count).apply()
                        }
                    }
                }

                group.needsRefresh = true
            }

            // Only items with a display metric value contribute; each such URL is logged as one
            // impression.
            itemsToLog.flatMap { item -> item.adMetricValues?.display?.let { listOf(it) } ?: emptyList() }.forEach { url ->
                FLAdManager.logImpression(url, null, false)
            }
        }

        // Logged only when the pagebox has hints; the flattened item count is added when the
        // pagebox has items.
        if (visible && group.isPageboxAdded()) {
            val sidebarGroup = group.pagebox
            if (sidebarGroup != null) {
                sidebarGroup.pageboxHints?.let {
                    val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                            .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
                            .set(UsageEvent.CommonEventData.display_style, it.type)
                            .set(UsageEvent.CommonEventData.page_num, it.pageIndex)
                            .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)

                    if (sidebarGroup.items != null) {
                        val flItems = FlipboardUtil.flattenItems(sidebarGroup.items)
                        event.set(UsageEvent.CommonEventData.number_items, flItems.size)
                    }
                    event.submit()
                }
            }
        }
    }

    /**
     * Counts bus events whose ad is the very same object (===) as the first group item's flint ad,
     * so an equal but separate object is not counted. The count is read and the subscription ended
     * by logAdViewed.
     */
    override fun subscribeAds() {
        impressionCount.set(0)
        adSubscription = FLAdManager.impressionBus.events().doOnNext { ad ->
            val item = group.items.firstOrNull()
            if (ad === item?.flintAd) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()
    }

    /**
     * For non-ad groups, reports the franchise group item's viewed URL with the position and the
     * counted impressions. In every case it then unsubscribes and clears the ad subscription.
     */
    override fun logAdViewed(position: Long) {
        if (group.type != Group.Type.AD) {
            val metricValues = group.franchiseMeta?.let {
                it.groupItem?.let {
                    it.flintAd?.metricValues
                }
            }
            metricValues?.let {
                if (it.viewed != null) {
                    FLAdManager.logViewed(it.viewed, position, null, impressionCount.get())
                }
            }
        }

        adSubscription?.unsubscribe()
        adSubscription = null
    }

    /**
     * Registers the section observer and two user event streams tied to this view with bindTo. A
     * hidden item is replaced by its message, a muted source replaces every group item the user
     * now mutes, and an unmuted source brings back the originals whose item has that source
     * domain.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val observer = sectionObserver
        if (observer != null) {
            section.addObserver(observer)
        }

        val user = mgr.user
        user.eventBus.events().bindTo(this).subscribe { message ->
            if (message is User.ItemHidden) {
                replaceItemWithMessage(message.item, message.messageResId)
            } else if (message is User.SourceMuted) {
                group.items
                        .filter {
                            user.isMuted(it)
                        }.forEach {
                            replaceItemWithMessage(it, message.messageResId)
                        }
            }
        }
        user.itemActionBus.events().bindTo(this).subscribe { event ->
            val message = event.message as User.ItemActionMessage
            when (message) {
                User.ItemActionMessage.UNMUTED_SOURCE -> {
                    val sourceDomain = event.item.sourceDomain
                    if (sourceDomain != null) {
                        // filter makes a new list of keys, so removing entries from the map inside
                        // forEach does not disturb the iteration.
                        hiddenViewHolders.keys.filter {
                            it.item.sourceDomain == sourceDomain
                        }.forEach { hiddenViewHolder ->
                            hiddenViewHolders.remove(hiddenViewHolder)?.let {
                                // Inserting the original before the placeholder and then removing
                                // the placeholder leaves the original at the placeholder's index.
                                // Example: placeholder at 2, original inserted at 2, placeholder
                                // moves to 3 and is removed.
                                val originalPosition = itemViewHolders.indexOf(it)
                                itemViewHolders.add(originalPosition, hiddenViewHolder)
                                itemViewHolders.remove(it)

                                removeView(it.view)
                                addView(hiddenViewHolder.view)
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Removing and clearing the observer means a page attached again later registers nothing
     * unless sectionObserver is set again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val observer = sectionObserver
        if (observer != null) {
            section.removeObserver(observer)
        }
        sectionObserver = null
    }

    /**
     * Draws the page, then the scrubber using the parent container's scrubberAlpha. The parent
     * must be a FlippingContainer, or the cast throws.
     */
    override fun drawWithScrubber(canvas: Canvas, alpha: Int) {
        draw(canvas)
        val flippableContainer = getParent() as FlippingContainer
        scrubber?.let {
            it.drawWithScrubber(canvas, flippableContainer.scrubberAlpha)
        }
    }

    override fun getView(): SectionPage = this
}
