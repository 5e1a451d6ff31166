/*
 * Drives a paged section screen: it builds a flip view (on phones with a page scrubber), feeds
 * groups from a SectionPaginator into a SectionViewAdapter, and handles flips, clicks, long clicks
 * and toolbar menu items. The constructor wires views and listeners but creates no adapter.
 * initialize, which must run next, creates the adapter, restores saved paging state, adds
 * over-flip pages and subscribes to section, app-state, activity-lifecycle and item-usage streams.
 * The sessionStarted flag makes trackSectionEnter and trackSectionExit alternate, so each enter
 * event gets at most one viewed event with the usage tracker's counts. saveState hands paging
 * state to the host, and destroy removes listeners and subscriptions and ends an open session.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

import com.trello.rxlifecycle.android.ActivityEvent

import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardPageFragment
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.app.firebaseAnalytics
import flipboard.flip.FlipView
import flipboard.flip.ViewPagerInterface
import flipboard.gui.board.showGroupContentGuide
import flipboard.gui.board.showMagazineContentGuide
import flipboard.gui.board.showMagazineMenu
import flipboard.gui.board.showProfileContentGuide
import flipboard.gui.board.showSearchContentGuide
import flipboard.gui.board.showSectionContentGuide
import flipboard.gui.board.showTopicContentGuide
import flipboard.gui.section.item.SectionViewHolder
import flipboard.io.NetworkManager
import flipboard.io.UserDataCache
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SyncJob
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnBackground
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtil
import flipboard.util.HappyUser
import flipboard.util.Log
import flipboard.util.SocialHelper
import flipboard.util.bindTo
import flipboard.util.reportError

import java.util.concurrent.atomic.AtomicBoolean

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Func1

/**
 * The presenter is its own menu, click and long-click listener, and initialize passes it to the
 * adapter three times.
 */
class SectionViewPresenter : Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Null until initialize creates it, and still null if the activity was already gone then; the
     * paginator callback and the right scrubber label both skip their work while it is null.
     */
    var adapter: SectionViewAdapter? = null
    val section: Section
    /**
     * Per-session counters (flips, taps, items, times) that trackSectionExit reports and then
     * resets in place.
     */
    var usageTracker = SectionViewUsageTracker()
    /**
     * True between start and pause; app foreground/background tracking and destroy's final pause
     * only act while it is set.
     */
    private var sectionOpen: Boolean = false
    /**
     * The nav_from that a session after a pause reports, since pause passes it to
     * trackSectionExit.
     */
    private val originalNavFrom: String
    /**
     * compareAndSet on this flag lets only the first enter after an exit, and only the first exit
     * after an enter, do any tracking; repeated calls of either are ignored.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Read only in initialize, so it must be set before initialize runs for the pull-to-refresh
     * header page to be added.
     */
    var refreshHeaderEnabled: Boolean = false
    private val navBundle = Bundle(1)
    /**
     * Starts as originalNavFrom and is replaced after every exit by the value passed to
     * trackSectionExit. For example, it becomes "background" after the app is backgrounded, and
     * the next enter event then reports that value.
     */
    private var navFrom: String
    lateinit var flipView: FlipView
    lateinit var pager: ViewPagerInterface
    lateinit var paginator: SectionPaginator
    var scrubber: SectionScrubber? = null
    private var lastAnchorView: View? = null
    private val showSectionCover: Boolean
    private val fragment: FlipboardPageFragment?
    private val getActivity: () -> FlipboardActivity?
    lateinit var contentView: View
    /**
     * Filled in initialize; destroy unsubscribes every entry and clears the list.
     */
    private var subscriptions = ArrayList<Subscription>()
    /**
     * Both listeners are kept as fields so destroy can remove the same instances it registered.
     */
    private val flipStateListener: FlipView.OnFlipStateChangeListener
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val showAds: Boolean
    private val showComments: Boolean

    /**
     * Builds the view hierarchy and the paging listeners. Pages only appear once initialize sets
     * the adapter, and getActivity is called once here for inflation.
     */
    constructor(
            originalNavFrom: String,
            showSectionCover: Boolean,
            section: Section,
            fragment: FlipboardPageFragment?,
            showAds: Boolean,
            showComments: Boolean,
            hideSectionCovers: Boolean,
            headerGroup: Group?,
            getActivity: () -> FlipboardActivity?
    ) {
        this.showSectionCover = showSectionCover
        this.originalNavFrom = originalNavFrom
        this.section = section
        this.fragment = fragment
        this.getActivity = getActivity
        this.navFrom = originalNavFrom
        this.showAds = showAds
        this.showComments = showComments
        navBundle.putString("flipboard_nav_from", "layout")

        // Push newly paginated groups to the adapter
        paginator = SectionPaginator(section, { groups ->
            val currentAdapter = this.adapter
            // The callback replaces the adapter's whole group list. notifyDataSetChanged also
            // reaches the observer that initialize registers, which keeps the scrubber's page
            // count current.
            if (currentAdapter != null) {
                currentAdapter.groups = groups
                currentAdapter.notifyDataSetChanged()
            }
        }, hideSectionCovers, getActivity)
        // With a header group, page 0 is a header: initialize skips start, and the page-change
        // listener pauses the session on page 0, so a session only runs on the pages after it.
        paginator.headerGroup = headerGroup

        val flipboardActivity = getActivity()
        // Phones inflate a layout that holds the flip view plus a scrubber. Tablets use a bare
        // FlipView as the whole content view and get no scrubber.
        if (FlipboardApplicationHelper.isPhone) {
            contentView = View.inflate(flipboardActivity, R.layout.section_scrubber_layout, null)
            flipView = contentView.findViewById<View>(R.id.flip_view) as FlipView
            val scrubber = contentView.findViewById<View>(R.id.scrubber) as SectionScrubber
            this.scrubber = scrubber
            // The two move in step: a page change moves the scrubber, and dragging the scrubber
            // jumps the flip view without animation. The left label animates to the first page.
            flipView.addOnPageChangeListener({ position, _ -> scrubber.position = position })
            scrubber.scrubberListener = SectionScrubber.ScrubberListener { newPosition -> flipView.setCurrentItem(newPosition, false) }
            scrubber.setLeftLabelClick(View.OnClickListener { flipView.setCurrentItem(0, true) })
            scrubber.setRightLabelClick(View.OnClickListener {
                val adapter = this.adapter
                if (adapter != null) {
                    // Last index is count minus one, e.g. 12 pages jump to index 11.
                    flipView.setCurrentItem(adapter.getCount() - 1, true)
                }

            })
            pager = flipView
        } else {
            scrubber = null
            flipView = FlipView(flipboardActivity)
            pager = flipView
            contentView = flipView
        }
        flipView.setOffscreenPageLimit(2)

        // Log the landed page and track ad impressions once a flip settles
        flipStateListener = FlipView.OnFlipStateChangeListener { state ->
            if (state == FlipView.FlipState.IDLE) {
                // The flip view may sit on a position with no paginator group. A position at or
                // past groups.size gives null, which skips ad and impression tracking, but the
                // size action and fetch below still run.
                val flipPosition = (pager as FlipView).currentItem
                val localPaginator = this.paginator
                if (paginatorLog.enabled) {
                    paginatorLog.info("Landed on page $flipPosition")
                }
                val group = if (flipPosition < localPaginator.groups.size) localPaginator.groups[flipPosition] else null
                if (group != null) { // Make sure we found a page for the flipPosition
                    // Ad precedence is the group's ad asset, then the first item carrying a flint
                    // ad, then the franchise meta's group item. If none exists, trackPage still
                    // runs with a null ad.
                    var ad: Ad? = group.adAsset?.ad
                    if (ad == null) {
                        ad = localPaginator.groups[flipPosition].items
                                .firstOrNull { it.flintAd != null }
                                ?.flintAd

                        if (ad == null && localPaginator.groups[flipPosition].franchiseMeta != null) {
                            ad = localPaginator.groups[flipPosition].franchiseMeta?.groupItem?.flintAd
                        }
                    }
                    if (paginatorLog.enabled) {
                        paginatorLog.info("Ad here: ${ad?.ad_id}")
                    }

                    localPaginator.adManager.trackPage(flipPosition, ad, group.items.size, null)
                    group.pagebox?.let {
                        // Each pagebox item with an impression value is tracked first, then the
                        // pagebox's own impression value if it has one.
                        val itemsWithTracking = it.items?.asSequence()?.filter { it.impressionValue != null } ?: emptySequence()
                        for (item in itemsWithTracking) {
                            FLAdManager.trackImpression(item.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                        }
                        if (it.impressionValue != null) {
                            FLAdManager.trackImpression(it.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                        }
                    }
                }

                // Runs the size action inline on the settled flip, whereas the layout listener
                // runs the same action on a background thread.
                ViewSizeAction(localPaginator).call()
                localPaginator.maybeFetchMore()
            }
        }
        flipView.addOnFlipStateChangeListener(flipStateListener)

        // Mark the visible page and track the flip
        var currentView = flipView.currentView
        // currentView is a local captured by this lambda, so the page left behind can be marked
        // invisible before the newly current one is marked visible.
        flipView.setOnPageChangeListener { position, byUser ->
            currentView?.let { FlipboardUtil.setPageVisible(it, false) }
            currentView = flipView.currentView
            FlipboardUtil.setPageVisible(currentView, true)

            // pageIndex is set before the fetch, ad insertion and remaining-pages check below,
            // which read the current position.
            paginator.pageIndex = position
            paginator.maybeFetchMore(position)
            paginator.insertPendingAd()

            // inject "rate me card" if applicable
            if (position > 0 && HappyUser.shouldShowRateMe()) {
                // The synthetic card is never injected on page 0. It is prepended to the
                // paginator's ungrouped items, and its timestamped id keeps repeated cards
                // distinct.
                val rateMe = FeedItem()
                rateMe.type = FeedItem.TYPE_RATE_ME
                rateMe.id = "synthethic-rate-me-" + System.currentTimeMillis()
                paginator.ungroupedItems = listOf(rateMe) + paginator.ungroupedItems

                // remember the version and time the card was shown
                FlipboardManager.instance.sharedPrefs.edit()
                        .putInt(HappyUser.KEY_LAST_VERSION, FlipboardApplicationHelper.getMinorVersionCode())
                        .putLong(HappyUser.KEY_LAST_TIME, System.currentTimeMillis())
                        .apply()
            }

            // Fetches when two or fewer groups lie at or after the current index, e.g. 10 groups
            // at index 8 gives 2 and triggers a fetch.
            if (paginator.groups.size - paginator.pageIndex <= 2) {
                paginator.maybeFetchMore()
            }

            // Landing on the header page ends the session. Any other page opens one if none is
            // open, logging an enter event whose method is "swipe" for user flips and "tap"
            // otherwise.
            if (position == 0 && paginator.headerGroup != null) {
                pause()
            } else {
                if (!sectionOpen) {
                    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.type, "favorite_section")
                            .set(UsageEvent.CommonEventData.method, if (byUser) "swipe" else "tap")
                            .submit()
                    start()
                }
                // Counted on every page change except onto the header page; only items of REGULAR
                // groups are added to numberItems.
                usageTracker.flipCount++
                val group = paginator.groups.getOrNull(position)
                if (group?.type == Group.Type.REGULAR) {
                    usageTracker.numberItems.addAll(group.items)
                }
            }
        }

        // Acts only when the pager's size differs from what the paginator last recorded. It stores
        // the new size, then runs ViewSizeAction off the main thread as the completion step of an
        // empty Observable.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val localPaginator = paginator
            val width = pager.width
            val height = pager.height
            if (localPaginator.viewWidth != width || localPaginator.viewHeight != height) {
                localPaginator.viewWidth = width
                localPaginator.viewHeight = height
                Observable.empty<Any>().subscribeOnBackground().doOnCompleted(ViewSizeAction(localPaginator)).subscribe()
            }
        }
    }

    /**
     * Defaults to showing ads, not hiding section covers, and no header group.
     */
    constructor(
            originalNavFrom: String,
            showSectionCover: Boolean,
            section: Section,
            fragment: FlipboardPageFragment?,
            showComments: Boolean,
            getActivity: () -> FlipboardActivity?
    ) : this(originalNavFrom, showSectionCover, section, fragment, true, showComments, false, null, getActivity)

    /**
     * Returns at once, doing nothing, if the activity is gone. Otherwise the order matters: the
     * paginator restores its state before the adapter is attached, and the page index is restored
     * only after that.
     */
    fun initialize(savedInstanceState: Bundle?) {
        val contentGuideClickListener = View.OnClickListener { showContentGuide(it) }

        val activity = getActivity() ?: return

        // The adapter receives navFrom as it is at this moment, so later changes made by
        // trackSectionExit do not reach it. Its flip callback also increments the tracker's flip
        // count.
        val adapter = SectionViewAdapter(activity, section, this, this, this, contentGuideClickListener, { usageTracker.flipCount++ }, this.navFrom, showSectionCover, showAds, showComments, usageTracker)
        this.adapter = adapter
        val localPaginator = this.paginator
        val paginatorState = savedInstanceState?.getBundle("paginator")
        if (paginatorState != null) {
            FlipboardManager.instance.breadcrumbs.add("restore_state_for_" + section.meta.remoteid)
        }
        // Called even when there is no saved bundle, in which case paginatorState is null.
        localPaginator.restoreState(paginatorState)
        flipView.setAdapter(adapter)

        // A saved index is used only if the adapter has that page. For example, index 7 with 5
        // pages is reported at INFO level and the pager stays where it is.
        if (savedInstanceState != null) {
            val pageIndex = savedInstanceState.getInt("section_page_index")
            if (adapter.getCount() > pageIndex) {
                this.pager.setCurrentItem(pageIndex)
            } else {
                reportError(
                        IllegalStateException("Restored page index doesn't exist"),
                        FlipboardUtil.ErrorSeverity.INFO,
                        "Index was $pageIndex, but adapter size was ${adapter.getCount()}"
                )
            }
        }

        // The header over-flip page shows "will refresh" once the over-scroll passes
        // OVERFLIP_EXTRA_REFRESH_PERCENT. Releasing past that threshold refreshes the section.
        if (refreshHeaderEnabled) {
            val layoutView = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_header, flipView, false)
            val headerView = layoutView as PullToRefreshPage
            flipView.addOverFlipView(layoutView, object : FlipView.OnOverFlipListener {
                override fun onOverFlip(percentOverScrolled: Float) {
                    headerView.setWillRefresh(percentOverScrolled > OVERFLIP_EXTRA_REFRESH_PERCENT)
                }

                override fun onOverFlipRelease(percentOverScrolled: Float) {
                    if (percentOverScrolled > OVERFLIP_EXTRA_REFRESH_PERCENT) {
                        Section.refresh(section, true)
                    }
                }
            })
        }

        // In on-demand sync mode the end over-flip page fetches more on a release past the
        // threshold. Any other mode gets a plain dark page with no listener.
        if (NetworkManager.syncMode() == "ondemand") {
            val layoutView = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_footer, flipView, false)
            val footerView = layoutView as PullToRefreshPage
            footerView.setStateNotOverFlipTextId(R.string.footer_swipe_end_of_section)
            footerView.setStateOverFlipTextId(R.string.footer_swipe_end_of_section_release)
            flipView.addEndOverFlipView(layoutView, object : FlipView.OnOverFlipListener {
                override fun onOverFlip(percentOverScrolled: Float) {
                    footerView.setWillRefresh(percentOverScrolled > OVERFLIP_EXTRA_REFRESH_PERCENT)
                }

                override fun onOverFlipRelease(percentOverScrolled: Float) {
                    if (percentOverScrolled > OVERFLIP_EXTRA_REFRESH_PERCENT) {
                        Section.fetchMore(section, true)
                        // Advances only if a next group exists, e.g. from item 4 with 6 groups it
                        // animates to 5; on the last group it stays put.
                        if (flipView.currentItem + 1 < paginator.groups.size) {
                            val nextPage = flipView.currentItem + 1
                            flipView.setCurrentItem(nextPage, true)
                        }
                    }
                }
            })
        } else {
            val view = View(activity)
            view.setBackgroundColor(ContextCompat.getColor(activity, android.support.design.R.color.background_material_dark))
            flipView.addEndOverFlipView(view, null)
        }

        // Set once now and again on every adapter change, so the scrubber's page count follows the
        // adapter's count.
        scrubber?.numberOfPages = adapter.getCount()
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.numberOfPages = adapter.getCount()
            }
        })

        // Registered only here and removed in destroy.
        flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Show the group magazine popup when the section invites to contribute
        val sectionChanged = section.sectionChangedSubject.asObservable().observeOn(AndroidSchedulers.mainThread())
        // Bound to the activity's lifecycle and also kept in subscriptions, so destroy can end it
        // earlier.
        val sectionChangedSubscription = sectionChanged.bindTo(activity).subscribe { change ->
            if (change is Section.SectionChanged.InviteToContribute) {
                activity.showGroupMagazineStatusPopUp(section, change.invite)
            }
        }

        subscriptions.add(sectionChangedSubscription)

        // End the tracked session in the background and start a new one in the foreground
        subscriptions.add(AppStateHelper.events.observeOnMainThread()
                .doOnNext { message ->
                    if (sectionOpen) {
                        // Only acts while the section is open. Foregrounding starts a new session
                        // with a fresh start time, and backgrounding ends it with "background" as
                        // the next nav_from.
                        when (message) {
                            AppStateHelper.Message.FOREGROUNDED -> {
                                trackSectionEnter()
                            }
                            AppStateHelper.Message.BACKGROUNDED -> {
                                trackSectionExit("background")
                            }
                            else -> {}
                        }
                    }
                }.subscribe())

        // Without a header group the session opens immediately; with one it waits for a flip off
        // page 0.
        if (paginator.headerGroup == null) {
            start()
        }

        // PAUSE stamps the pause time and marks the tracker paused; RESUME lets the tracker
        // account for the pause itself.
        subscriptions.add(activity.lifecycle().doOnNext { activityEvent ->
            if (activityEvent == ActivityEvent.PAUSE) {
                val tracker = usageTracker
                tracker.pauseTime = SystemClock.elapsedRealtime()
                tracker.isPaused = true
            } else if (activityEvent == ActivityEvent.RESUME) {
                usageTracker.resume()
            }
        }.subscribe())

        // itemUsages is shared by all presenters, so only usages whose source matches this section
        // add their time spent here.
        subscriptions.add(SectionViewUsageTracker.itemUsages
                .filter(Func1<ItemUsage, Boolean> { it.source.matches(section) })
                .doOnNext { usageTracker.itemTimeSpent += it.timeSpent }
                .subscribe())
    }

    /**
     * Ignores clicks while input is blocked. It expects the view's tag to hold the clicked
     * FeedItem; a null tag or a section cover item is only logged.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.isInputBlocked()) return
        val sender = view.tag as FeedItem?
        if (sender != null && !sender.isSectionCover) {
            val activity = getActivity() ?: return
            handleItemClick(sender, section, paginator.groups, paginator.adManager.getAdInfo(), activity, false, view)
            // Each handled click counts as a tap. If the item's parent group carries a flint ad,
            // an ad click is also tracked.
            usageTracker.tapCount++

            val parentGroup = sender.parentGroup
            if (parentGroup != null) {
                val ad = parentGroup.flintAd
                if (ad != null) {
                    FLAdManager.trackAdClick(ad)
                }
            }
        } else {
            log.info("View had a null tag or item is section cover, can't handle click")
        }
    }

    /**
     * Handled only when input is not blocked and the activity exists and is interactive. The
     * clicked view is treated as a SectionViewHolder whose item gets the overflow menu, and
     * returning true consumes the press.
     */
    override fun onLongClick(clickedView: View): Boolean {
        if (FlipboardManager.isInputBlocked()) {
            return false
        }

        val activity = getActivity()
        if (activity != null && activity.isInteractive()) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventAction.long_click)
                    .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
                    .submit()
            val holder = clickedView as SectionViewHolder
            val feedItem = holder.getItem()
            clickedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            ItemActionOverflowMenu(activity, section, feedItem, "layout_overflow").showOverflowMenu("layout")
            return true
        }
        return false
    }

    /**
     * Sets both open flags each time, but trackSectionEnter ignores repeat calls until an exit has
     * run.
     */
    fun start() {
        sectionOpen = true
        paginator.entered = true
        trackSectionEnter()
    }

    /**
     * Records the session start time, then sends both the usage enter event and an analytics
     * event. The analytics event carries title and feed type only when they are non-null.
     */
    fun trackSectionEnter() {
        if (sessionStarted.compareAndSet(false, true)) {
            val tracker = usageTracker
            tracker.startTime = SystemClock.elapsedRealtime()
            val event = UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()

            val analytics = firebaseAnalytics
            val bundle = Bundle()
            bundle.putString("item_id", section.meta.remoteid)
            bundle.putString("source", navFrom)
            val title = section.title
            if (title != null) {
                bundle.putString("item_name", title)
            }
            val feedType = section.meta.feedType
            if (feedType != null) {
                bundle.putString("content_type", feedType)
            }
            analytics.logEvent("section_enter", bundle)
        }
    }

    /**
     * Passing originalNavFrom makes the next session report the original nav_from again, undoing
     * any "background" value.
     */
    fun pause() {
        paginator.entered = false
        sectionOpen = false
        trackSectionExit(originalNavFrom)
    }

    /**
     * Does nothing unless a session is open. A tracker still paused is resumed first, so its
     * paused time is settled before the times below are read.
     */
    fun trackSectionExit(nextSessionNavFrom: String) {
        if (sessionStarted.compareAndSet(true, false)) {
            val tracker = usageTracker
            if (tracker.isPaused) {
                tracker.resume()
            }
            val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
            event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
            event.set(UsageEvent.CommonEventData.item_density_override, section.itemDensityOverride)
            event.set(UsageEvent.CommonEventData.ad_type, section.adType)
            event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.set(UsageEvent.CommonEventData.type, section.meta.feedType)
            event.set(UsageEvent.CommonEventData.layout_time_spent, tracker.layoutTimeSpent())
            event.set(UsageEvent.CommonEventData.tap_count, tracker.tapCount)
            event.set(UsageEvent.CommonEventData.number_items, tracker.numberItems.size)
            event.set(UsageEvent.CommonEventData.flip_count, tracker.flipCount)
            // For example, 60000 ms of layout time plus 15000 ms in items minus 5000 ms paused
            // gives 70000 ms. A negative result or one above twelve hours is logged as unwanted
            // instead of being sent.
            val timeSpent = tracker.layoutTimeSpent() + tracker.itemTimeSpent - tracker.pausedTime
            // Only report time spent between zero and twelve hours
            if (timeSpent <= 43200000L && timeSpent >= 0L) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            } else {
                Log.main.warn("time_spent in section is too high/low to be accurate")
                FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "invalid_time_spent_in_section")
            }
            // Paywall status and access level are added only for services that have a paywall.
            if (Account.hasPaywall(section.service)) {
                val user = FlipboardManager.instance.getUser()
                val service = section.service
                event.set(UsageEvent.CommonEventData.partner_paywall_status, user.paywallStatus(service))
                event.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.paywallAccessLevel(service))
            }
            event.submit()

            // Each session starts from a zeroed tracker (reset in place, as the adapter and its
            // pages hold it), and the next enter event reports nextSessionNavFrom as nav_from
            // instead of the original one.
            usageTracker.reset()
            navFrom = nextSessionNavFrom
            // Clears the refresh flag on every paginated group once the session ends.
            for (group in paginator.groups) {
                group.needsRefresh = false
            }
        }
    }

    /**
     * Every recognised id returns true even when the activity is gone and nothing happens; unknown
     * ids return false so other handlers can take them.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val activity: FlipboardActivity?
        when (item.itemId) {
            R.id.menu_section_compose -> {
                UsageHelper.createEvent("flip_compose").submit()

                activity = getActivity()
                if (activity != null) {
                    val sectionLink = section.meta.profileSectionLink
                    ActivityUtil.openCompose(activity, sectionLink, section.meta.remoteid)
                }
                return true
            }
            R.id.menu_section_scroll_to_top -> {
                pager.setCurrentItem(0, true)
                return true
            }
            // Shares a section link whose source URL is the second of the two share URLs.
            R.id.menu_section_share, R.id.menu_item_share -> {
                activity = getActivity()
                val myActivity = activity as FlipboardActivity
                FlapClient.getSectionShareUrls(myActivity, section.meta.remoteid, section.title, section.meta.imageUrl, false)
                        .doOnNext { pair ->
                            val sectionLink = FeedSectionLink(section, section.meta.feedType)
                            sectionLink.sourceURL = pair.second
                            SocialHelper.shareItem(myActivity, myActivity.shareContainer(), section, FeedItem(sectionLink), "layout")
                        }.subscribe(ObserverAdapter())

                return true
            }
            R.id.menu_group_magazine -> {
                activity = getActivity()
                if (activity != null) {
                    showMagazineMenu(activity, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
                return true
            }
            R.id.menu_group_conversation_share -> {
                activity = getActivity()
                if (activity != null) {
                    SocialHelper.shareGroupConversation(section, activity)
                }
                return true
            }
            R.id.menu_share_channel -> {
                activity = getActivity()
                if (activity != null) {
                    activity.shareChannel(section)
                }
                return true
            }
            // Uses the first of the two share URLs and binds the request to the activity's
            // lifecycle.
            R.id.menu_section_share_github -> {
                activity = getActivity()
                if (activity != null) {
                    FlapClient.getSectionShareUrls(activity, section.meta.remoteid, section.title, section.meta.imageUrl, false)
                            .doOnNext { pair ->
                                val feedItem = FeedItem()
                                feedItem.sourceURL = pair.first
                                feedItem.type = FeedItem.TYPE_SECTION
                                feedItem.title = section.title
                                SocialHelper.shareSectionItem(activity, feedItem, section, "layout")
                            }.bindTo(activity).subscribe(ObserverAdapter())
                }

                return true
            }
            R.id.menu_section_sync -> {
                activity = getActivity()
                if (activity != null) {
                    SyncJob(activity, listOf(section)).start()
                }
                return true
            }
            R.id.menu_section_settings_density, R.id.column_settings -> {
                activity = getActivity()
                if (activity != null) {
                    val intent = Intent(activity, SettingsDensityActivity::class.java)
                    intent.putExtra("sid", section.meta.remoteid)
                    activity.startActivity(intent)
                }
                return true
            }
            R.id.menu_item_subscribe -> {
                // Adds the section on a background thread, passing the current navFrom.
                UserDataCache.addSection(section, navFrom).subscribeOnBackground().subscribe(ObserverAdapter())
                return true
            }
            R.id.menu_profile -> {
                activity = getActivity()
                val profileLink = section.meta.profileSectionLink
                if (activity != null && profileLink != null) {
                    ActivityUtil.openSection(activity, profileLink, navFrom)
                }
                return true
            }
            R.id.menu_search -> {
                if (FlipboardApplicationHelper.isPhone) {
                    val searchIntent = Intent(getActivity(), SearchTabletActivity::class.java)
                    val myActivity = getActivity()
                    myActivity?.startActivity(searchIntent)
                }
                return true
            }
            R.id.menu_section_content_guide -> {
                activity = getActivity()
                if (activity != null) {
                    ContentDrawerTabletActivity.open(activity, null, "simple_content_guide")
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    fun saveState(): Bundle? {
        FlipboardManager.instance.breadcrumbs.add("save_state_for_" + section.meta.remoteid)

        // Returns null when the paginator holds no regular groups. Otherwise the bundle's
        // "paginator" and "section_page_index" keys are the ones initialize reads back.
        if (paginator.hasRegularGroups()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", paginator.saveState())
            bundle.putInt("section_page_index", this.pager.getCurrentItem())
            return bundle
        }

        return null
    }

    /** Releases the paginator, the view listeners and all subscriptions.  */
    fun destroy() {
        val localPaginator = paginator
        if (paginatorLog.enabled) {
            paginatorLog.info("Destroying paginator $localPaginator")
        }
        // The ad manager and the paginator's subscription are released first, then the view
        // listeners, then the stored subscriptions.
        localPaginator.adManager.destroy()
        localPaginator.subscription?.unsubscribe()
        localPaginator.subscription = null

        val viewTree = flipView.viewTreeObserver
        viewTree?.removeOnGlobalLayoutListener(layoutListener)

        flipView.removeOnFlipStateChangeListener(flipStateListener)

        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        subscriptions.clear()

        // A still-open session is closed last, so its viewed event is still sent after everything
        // else is torn down.
        if (sectionOpen) {
            pause()
        }
    }

    /** Back from a later page returns to the first one; on the first page the press is not handled. */
    fun onBackPressed(): Boolean {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(0, true)
            return true
        }
        return false
    }

    fun onPageboxClick(view: View) {
        println("Clicked " + view)
    }

    /**
     * Does nothing if the section hides its content guide. Without a passed view, the current
     * page's guide button is the anchor, and the guide opens only when an anchor is found and the
     * activity exists.
     */
    private fun showContentGuide(view: View?) {
        if (section.hidesContentGuide()) {
            return
        }

        var anchorView: View? = view

        if (anchorView == null) {
            // Fall back to the content guide button of the current page
            anchorView = pager.currentView?.findViewById(R.id.section_scrubber_content_guide_button)
        }

        val activity = getActivity()
        if (anchorView != null && activity != null) {
            // Checks run in order (magazine, profile, topic, group, search), so a section matching
            // several gets the first matching guide; any other section gets the general one.
            when {
                section.isMagazine() ->
                    showMagazineContentGuide(activity, section, UsageEvent.MethodEventData.content_guide, "fast_section_switcher")

                section.isProfile() -> showProfileContentGuide(activity, section, "fast_section_switcher")
                section.isTopic() -> showTopicContentGuide(activity, section, "fast_section_switcher")
                section.isGroup() -> showGroupContentGuide(activity, section, "fast_section_switcher")
                section.isSearch() -> showSearchContentGuide(activity, section, "fast_section_switcher")
                else -> showSectionContentGuide(activity, section, "fast_section_switcher")
            }
        }

        lastAnchorView = anchorView
    }
}
