/*
 * Drives the home carousel pager: a profile page, a cover-stories section page, one page per
 * favorite section and a board-creator page at the end, each built on demand as a view tagged with
 * its CarouselPage. setFavorites rebuilds the page list and calls notifyDataSetChanged. The pager
 * then calls getItemPosition on every live view, which matches section views by remote id, updates
 * their stored positions and hands presenters over to the new page objects. The views sparse
 * array, currentPosition and flipView are shared by the pager callbacks, the page transformer and
 * the flip listeners that translate neighbouring pages. While a section is flipped past its cover,
 * flipView is set and transformPage does nothing.
 */
package flipboard.gui.board

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

import butterknife.bindDimen

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.PopoverWindow
import flipboard.gui.section.Grouper
import flipboard.gui.section.SectionViewPresenter
import flipboard.io.UserDataCache
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindTo
import flipboard.util.findActivity
import flipboard.util.reportError

import java.util.concurrent.TimeUnit

import rx.functions.Action1
import rx.functions.Func1

/**
 * Acts as the pager's adapter, page-change listener and page transformer, and supplies titles and
 * offsets to the sliding title strip.
 */
class HomeCarouselPagerAdapter(
        private val activity: FlipboardActivity,
        viewPager: ViewPager,
        private val headerView: HomeCarouselHeaderView,
        val slidingTitleLayout: SlidingTitleLayout,
        private val onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onSectionOpenListener: (progress: Float) -> Unit) :
        PagerAdapter(), ViewPager.OnPageChangeListener, ViewPager.PageTransformer, TitleStripElements {

    /**
     * Updated by onPageSelected; sets which page is enabled and which neighbours the flip listener
     * shifts.
     */
    var currentPosition = 0
    /**
     * Holds the flip view of the section that is flipped past its first page, or null when every
     * section shows its cover; while set, transformPage leaves translations alone.
     */
    var flipView: FlipView? = null
    var profilePage: ProfilePage? = null
    var boardCreatorPresenter: BoardCreatorPresenter? = null
    /**
     * Pairs a pager position with saved state; instantiateItem uses and clears it only when it
     * builds a section page at that same position.
     */
    var pendingRestore: Pair<Int, Bundle>? = null
    /**
     * setFavorites sets it to true after receiving a non-empty list.
     */
    var favoritesPending = false
    var pages: List<CarouselPage> = emptyList()
    /**
     * Maps pager position to live page view. instantiateItem and getItemPosition add entries,
     * destroyItem removes them, and setFavorites clears the map so getItemPosition can refill it
     * under the new positions.
     */
    private val views = SparseArray<View>()
    private val headerHeight: Int by bindDimen(activity.resources, R.dimen.toc_header_height)
    private val headerBottomMargin: Int by bindDimen(activity.resources, R.dimen.toc_header_bottom_margin)
    private val pageGap: Int by activity.bindDimen(R.dimen.toc_page_gap)

    /**
     * Remote ids of the current favorites; only title events for these sections refresh the title
     * strip.
     */
    private var favoriteSectionIds: List<String> = emptyList()
    /**
     * Callbacks waiting for the first non-empty favorites list; setFavorites posts them to the
     * main thread and then empties the list.
     */
    var pendingFavoritesCallbacks: List<() -> Unit> = emptyList()

    init {
        // With a limit of 2, up to two pages on each side of the current one stay alive, so views
        // holds at most five entries.
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.setPageTransformer(true, this)
        viewPager.addOnPageChangeListener(this)

        // Builds the profile, cover-stories and creator pages so the pager has content before any
        // favorites arrive.
        setFavorites(emptyList())

        // Update only when visible sections change
        sectionTitleBus.events().filter(Func1<TocSection, Boolean> { favoriteSectionIds.contains(it.remoteid) })
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext(Action1 { slidingTitleLayout.setElements(this) })
                .bindTo(activity)
                .subscribe()

        // On activity destroy, every section presenter is released; first() ends the subscription
        // after that one event.
        activity.lifecycleEvents().filter(Func1 { it == FlipboardActivity.ActivityEvent.DESTROY })
                .doOnNext(Action1 {
                    pages.forEach { (it as? CarouselPage.SectionCarouselPage)?.presenter?.destroy() }
                }).first().subscribe()
    }

    fun setFavorites(sectionList: List<Section>) {
        if (homeCarouselLog.enabled) {
            homeCarouselLog.debug("[setFavorites] ${sectionList.map { it.title }}")
        }
        // Reserves three extra slots for the profile, cover-stories and creator pages.
        val pages = ArrayList<CarouselPage>(sectionList.size + 3)
        pages += CarouselPage.ProfileCarouselPage(profilePosition())
        pages += CarouselPage.SectionCarouselPage(coverStoriesPosition(), FlipboardManager.instance.getUser().coverStories)
        // Each section takes the current list size as its position, which is its index. With three
        // favorites they land at 2, 3 and 4, the creator at 5, and count is 6.
        for (section in sectionList) pages += CarouselPage.SectionCarouselPage(pages.size, section)
        favoriteSectionIds = sectionList.map { it.meta.remoteid }
        pages += CarouselPage.CreatorCarouselPage(pages.size)
        this.pages = pages

        if (homeCarouselLog.enabled) {
            homeCarouselLog.debug("               -> $pages")
        }

        slidingTitleLayout.setElements(this)
        // Cleared before notifyDataSetChanged so that positions of removed pages do not linger;
        // getItemPosition puts each surviving view back under its new position.
        views.clear()
        notifyDataSetChanged()
        updateEnabledState(currentPosition)

        if (sectionList.isNotEmpty()) {
            // Copied to a local so the posted lambda still runs these callbacks after the field is
            // reset below.
            val callbacks = pendingFavoritesCallbacks
            FlipboardManager.postOnMainThread({ callbacks.forEach { it() } })
            pendingFavoritesCallbacks = emptyList()
            favoritesPending = true
        }

        // Posted so it runs after the pager has re-laid out. It re-applies the transform to every
        // tracked view using its offset from currentPosition: a view at key 3 with current 2 gets
        // 1.0.
        FlipboardManager.postOnMainThread({
            for (i in 0 until views.size()) {
                val key = views.keyAt(i)
                val view = views.get(key)
                transformPage(view, key.toFloat() - currentPosition)
            }
        })
    }

    /**
     * True only for the creator page, which setFavorites always appends last.
     */
    fun isLastPosition(position: Int) = position == count - 1

    override fun getCount() = pages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val carouselPage = pages[position]

        val view: View = when (carouselPage) {
            is CarouselPage.ProfileCarouselPage -> {
                ProfilePage(container.context).also {
                    // The tag is how destroyItem, getItemPosition and transformPage later
                    // recognise which page a view belongs to.
                    it.tag = carouselPage
                    container.addView(it)
                    profilePage = it
                }
            }
            is CarouselPage.CreatorCarouselPage -> {
                BoardCreatorPresenter(activity, onCreateBoardClickListener).let {
                    val frameLayout = FrameLayout(container.context)
                    frameLayout.tag = carouselPage
                    // Top padding keeps the creator content below the header and its margin.
                    frameLayout.setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                    frameLayout.addView(it.view)
                    container.addView(frameLayout)
                    boardCreatorPresenter = it
                    frameLayout
                }
            }
            is CarouselPage.SectionCarouselPage -> {
                val section = carouselPage.section
                val presenter = SectionViewPresenter("home_carousel", true, section, null, false, false,
                        true, Grouper.createFavoriteCoverGroup(), { activity })
                // Stored on the page so destroyItem can release it and getItemPosition can hand it
                // to a replacement page.
                carouselPage.presenter = presenter

                val refreshLayout = FLSwipeRefreshLayout(container.context)
                refreshLayout.tag = carouselPage
                refreshLayout.addView(presenter.contentView)
                // The spinner starts below the header, its margin and one action-bar icon, and
                // ends one icon-holder height lower.
                refreshLayout.setProgressOffsets(headerHeight + headerBottomMargin + activity.resources.getDimensionPixelOffset(R.dimen.action_bar_icon_size),
                        headerHeight + headerBottomMargin + activity.resources.getDimensionPixelOffset(R.dimen.action_bar_icon_size) + activity.resources.getDimensionPixelOffset(R.dimen.action_bar_icon_holder_size))
                refreshLayout.setColorSchemeResources(R.color.brand_red_normal)
                // A pull-down logs a reload usage event with target pull_down, then forces a
                // refresh of the section.
                refreshLayout.setOnRefreshListener {
                    val event = UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, carouselPage.section)
                    event.set(UsageEvent.CommonEventData.target_id, "pull_down")
                    event.submit()
                    Section.refresh(carouselPage.section, true)
                }
                // Bound to the refresh layout's lifetime; the spinner shows when a fetch starts
                // and hides when it ends or fails.
                carouselPage.section.itemEventBus.events().bindTo(refreshLayout)
                        .filter(Func1 { it is Section.SectionItemEvent })
                        .observeOnMainThread()
                        .subscribe(Action1 {
                            val event = (it as Section.SectionItemEvent).message
                            when (event) {
                                Section.SectionItemMessage.FETCH_TRIGGERED -> refreshLayout.setRefreshing(true)
                                Section.SectionItemMessage.FETCH_ENDED, Section.SectionItemMessage.EXCEPTION -> refreshLayout.setRefreshing(false)
                                else -> {}
                            }
                        })
                container.addView(refreshLayout)

                // Back presses go to the presenter; the listener is kept on the page so
                // destroyItem can unregister it from the activity.
                val backPressedListener = object : FlipboardActivity.OnBackPressedListener { override fun onBackPressed() = presenter.onBackPressed() }
                carouselPage.backPressedListener = backPressedListener
                activity.addOnBackPressedListener(backPressedListener)

                presenter.flipView.addOnFlipProgressChangeListener(object : FlipView.OnFlipProgressChangeListener {
                    override fun onFlipProgressChanged(progress: Float, oldIndex: Int, newIndex: Int) {
                        // Snaps values within 0.001 of either end to exactly 0 or 1, so listeners
                        // see clean end states.
                        val progress = if (progress < 0.001) 0f else if (progress > 0.999) 1f else progress
                        // Flipping onto the cover reports the progress as is; flipping away from
                        // it reports 1 - progress. At 0.25 away from the cover, the listener gets
                        // 0.75.
                        if (newIndex == 0) {
                            onSectionOpenListener(progress)
                        } else if (oldIndex == 0) {
                            onSectionOpenListener(1 - progress)
                        }
                        // Follow the gesture for left and right scrolling (see getElementOffsetPixels)
                        if (newIndex == 0 || oldIndex == 0) {
                            val isNextToProfile = currentPosition == coverStoriesPosition()
                            // Negative progress times pageGap when flipping onto the cover,
                            // (progress - 1) times pageGap when leaving it. With pageGap 20,
                            // leaving at progress 0.25 gives -15, and the previous page moves by
                            // 45.
                            val neighbourOffset = pageGap * if (newIndex == 0) -progress else progress - 1
                            if (isNextToProfile) {
                                refreshLayout.translationX = neighbourOffset
                            }
                            // The previous page is shifted only when it is a section page, not the
                            // profile.
                            if (currentPosition > coverStoriesPosition()) {
                                views.get(currentPosition - 1)?.translationX = -3.0f * neighbourOffset
                            }
                            // The next page is shifted only when it is a section, not the creator
                            // page at count - 1.
                            if (currentPosition < count - 1 - 1) {
                                views.get(currentPosition + 1)?.translationX = if (isNextToProfile) 4.0f * neighbourOffset else 3.0f * neighbourOffset
                            }
                        }
                    }
                })
                presenter.flipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
                    override fun onPageChanged(position: Int, byTouching: Boolean) {
                        // flipView is set only past the cover. Returning to the cover after being
                        // past it logs a preview event and clears flipView, so transformPage runs
                        // again.
                        if (position > 0) {
                            flipView = presenter.flipView
                        } else {
                            if (flipView != null) {
                                UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, presenter.section).submit()
                            }
                            flipView = null
                        }
                    }
                })
                presenter.flipView.setBlockParentTouchesAfterFirstPage(true)

                // If the pending state belongs to another position, it stays pending and this
                // presenter starts with null.
                presenter.initialize(pendingRestore?.let {
                    if (it.first == position) {
                        pendingRestore = null
                        it.second
                    } else null
                })
                refreshLayout
            }
        }
        if (homeCarouselLog.enabled) {
            homeCarouselLog.debug("[instantiateItem] $carouselPage : NEW (added at $position)")
        }
        // Only the current page is enabled; updateEnabledState keeps this true as the selection
        // moves.
        view.isEnabled = position == currentPosition
        views.put(position, view)
        return view
    }

    /**
     * Undoes instantiateItem: releases the view, the page's presenter and back-press listener, and
     * clears any field that points at the page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        views.remove(position)
        view.clearAnimation()
        container.removeView(view)
        // The tag is the page object the view was built for; getItemPosition updates its position
        // but never replaces it.
        val carouselPage = view.tag
        if (homeCarouselLog.enabled) {
            homeCarouselLog.debug("[destroyItem] $carouselPage : DESTROYED (was at $position)")
        }
        if (carouselPage is CarouselPage.ProfileCarouselPage) {
            profilePage = null
        } else if (carouselPage is CarouselPage.CreatorCarouselPage) {
            boardCreatorPresenter = null
        } else if (carouselPage is CarouselPage.SectionCarouselPage) {
            // If the removed section was the one flipped open, listeners get 1f, the same value as
            // a finished flip back to the cover, and the transformer is re-enabled.
            if (flipView != null && flipView == carouselPage.presenter?.flipView) {
                onSectionOpenListener(1f)
                flipView = null
            }
            carouselPage.backPressedListener?.let { activity.removeOnBackPressedListener(it) }
            carouselPage.backPressedListener = null
            carouselPage.presenter?.destroy()
            // A page that setFavorites made for the same section shares the presenter; it lets go too.
            pages.forEach { if (it is CarouselPage.SectionCarouselPage && it.presenter === carouselPage.presenter) it.presenter = null }
            carouselPage.presenter = null
        }
        // Drops any child views still animating out after their removal.
        container.clearDisappearingChildren()
    }

    /**
     * Runs for each live view during notifyDataSetChanged. It returns POSITION_UNCHANGED, a new
     * index, or POSITION_NONE to have the pager destroy the view. As a side effect, it
     * re-registers the view in the views map.
     */
    override fun getItemPosition(obj: Any): Int {
        var position = POSITION_UNCHANGED
        val carouselPage = (obj as View).tag as CarouselPage
        // The profile view is always reported unchanged, after being put back in views at
        // profilePosition().
        if (carouselPage is CarouselPage.ProfileCarouselPage) {
            position = profilePosition()
            views.put(position, obj)
            if (homeCarouselLog.enabled) {
                homeCarouselLog.debug("[getItemPosition] $carouselPage : UNCHANGED")
            }
            position = POSITION_UNCHANGED
        } else if (carouselPage is CarouselPage.CreatorCarouselPage) {
            // The creator page always moves to the end. With two favorites added to zero, its
            // stored position goes from 2 to 4, and 4 is returned.
            position = count - 1
            views.put(position, obj)

            if (carouselPage.position != position) {
                if (homeCarouselLog.enabled) {
                    homeCarouselLog.debug("[getItemPosition] $carouselPage : ${carouselPage.position} -> $position")
                }
                carouselPage.position = position
            } else {
                if (homeCarouselLog.enabled) {
                    homeCarouselLog.debug("[getItemPosition] $carouselPage : UNCHANGED")
                }
                position = POSITION_UNCHANGED
            }
        } else if (carouselPage is CarouselPage.SectionCarouselPage) {
            // Looked up by remote id without reporting a missing id, since a removed favorite is
            // expected here.
            position = findPosition(carouselPage.section.meta.remoteid, reportMissing = false)
            if (position == POSITION_NONE) {
                if (homeCarouselLog.enabled) {
                    homeCarouselLog.debug("[getItemPosition] $carouselPage : REMOVED")
                }
            } else {
                views.put(position, obj)

                // setFavorites made new page objects, so the page at this index may differ from
                // the tag.
                val current = pages[position] as CarouselPage.SectionCarouselPage
                if (current !== carouselPage) {
                    // Same section, new page - carry the presenter over
                    current.presenter = carouselPage.presenter
                }

                if (carouselPage.position != position) {
                    if (homeCarouselLog.enabled) {
                        homeCarouselLog.debug("[getItemPosition] $carouselPage : ${carouselPage.position} -> $position")
                    }
                    carouselPage.position = position
                } else {
                    if (homeCarouselLog.enabled) {
                        homeCarouselLog.debug("[getItemPosition] $carouselPage : UNCHANGED")
                    }
                    position = POSITION_UNCHANGED
                }
            }
        }
        // Returns the new index only when it changed, so the pager moves the view; otherwise it
        // keeps it in place.
        return position
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun isActionElement(position: Int) = isLastPosition(position)

    override fun isLandscapeActionElement(position: Int) = AndroidUtil.isLandscape() && isLastPosition(position)

    /**
     * The profile page has no title, the creator's text depends on orientation, and an untitled
     * section shows an ellipsis.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        val carouselPage = pages[position]
        return when (carouselPage) {
            is CarouselPage.ProfileCarouselPage -> null
            is CarouselPage.CreatorCarouselPage ->
                FlipboardApplicationHelper.appContext.getString(if (AndroidUtil.isLandscape()) R.string.section_create_magazine_horizontal else R.string.section_create_magazine_vertical)
            is CarouselPage.SectionCarouselPage -> carouselPage.section.title?.toUpperCase() ?: "…"
        }
    }

    override fun getElementCount() = count

    /**
     * The profile, cover-stories and last pages sit flush; every other title is offset by pageGap.
     */
    override fun getElementOffsetPixels(position: Int) = if (position == profilePosition() || position == coverStoriesPosition() || isLastPosition(position)) 0 else pageGap

    fun getSectionAt(position: Int) = (pages[position] as? CarouselPage.SectionCarouselPage)?.section

    /**
     * Linear scan over section pages in list order, returning the first index whose section
     * matches the id. If none matches, it optionally reports a warning listing the adapter and
     * model favorites, then returns POSITION_NONE.
     */
    fun findPosition(sectionId: String, reportMissing: Boolean = true): Int {
        for (indexedPage in pages.withIndex()) {
            val page = indexedPage.value
            if (page is CarouselPage.SectionCarouselPage) {
                if (page.section.matchesId(sectionId)) {
                    return indexedPage.index
                }
            }
        }

        if (reportMissing) {
            val throwable = RuntimeException("Section not found in Home Carousel")
            reportError(throwable, FlipboardUtil.ErrorSeverity.WARNING, "Looking for section: $sectionId,\n" +
                    "Current pages in adapter: $pages,\n" +
                    "Current pages in model: ${UserDataCache.getCurrentFavorites()}")
        }

        return POSITION_NONE
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Fractional page position: page 4 scrolled halfway gives 4.5.
        val progress = (position + positionOffset)
        val profileThreshold = profilePosition() + 1.0f
        val lastThreshold = count - 1 - 1.0f
        // Negative while scrolling between the profile and the next page, positive once past count
        // - 2, and zero in between. With count 6, progress 4.5 gives 0.5.
        val rubberBand = if (progress < profileThreshold) {
            // Scrolling left to the profile
            progress - profileThreshold
        } else if (progress > lastThreshold) {
            // Scrolling right to board creator page
            progress - lastThreshold
        } else {
            // Between the first and the last pages - reset offset
            0f
        }
        HomeCarouselHeaderView.setProgress(headerView, rubberBand)

        slidingTitleLayout.updateOffsets(rubberBand, boardCreatorPresenter?.titleAlpha ?: 1.0f, boardCreatorPresenter?.titleOffset ?: 0.0f)

        // Fade to content in the center
        val pagesPastProfile = progress - profilePosition()
        // Exactly 1 only when progress is at or before the profile page, and reaches 0 one page
        // later.
        val fadeToProfile = 1 - JavaUtil.clamp(pagesPastProfile, 0f, 1f)

        // Show hints if appropriate
        profilePage?.let { profilePage ->
            if (!profilePage.hintsShown && fadeToProfile == 1f) {
                profilePage.hintsShown = true
                if (OnboardingTracker.getSessionCount() >= 3) {
                    val hint = listOf(Hint.TOC_TILE_OPTIONS, Hint.MAGAZINE_TILE_OPTIONS).firstOrNull {
                        profilePage.contentPage == it.requiredContentPage && HintManager.getInstance().shouldShowHint(it.hintType)
                    }
                    if (hint != null) {
                        val anchorView = profilePage.viewFlipper.findViewById<View>(hint.anchorViewId)
                        if (anchorView != null) {
                            val textView = LayoutInflater.from(profilePage.context).inflate(R.layout.popover_hint, null) as TextView
                            textView.setText(hint.hintStringResId)
                            val window = PopoverWindow(profilePage.context, anchorView, textView,
                                    PopoverWindow.Orientation.VERTICAL,
                                    ContextCompat.getColor(profilePage.context, R.color.brand_red_normal),
                                    { anchorView.performClick() })
                            window.dismissOnTouchOutside = true
                            // The hint counts as shown only when its popover is dismissed.
                            window.setOnDismissListener(PopupWindow.OnDismissListener {
                                HintManager.getInstance().markHintShown(hint.hintType)
                            })
                            window.show()
                            UsageHelper.trackHint(hint.usageType, FirstLaunchHelper.getUsageSource())
                        }
                    }
                }
            } else if (profilePage.hintsShown && fadeToProfile != 1f) {
                profilePage.hintsShown = false
                AndroidUtil.dismissPopovers(profilePage.findActivity() as Activity)
            }
        }

        // Zero until progress passes count - 2, rising to 1 at the last page. With count 6,
        // progress 4.5 gives 0.5.
        val animateTitle = JavaUtil.clamp((progress + 1.0f) - (count - 1), 0f, 1.0f)
        boardCreatorPresenter?.setScrollProgress(animateTitle)
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
        updateEnabledState(position)
    }

    /**
     * Only the page and its direct neighbours are touched; pages further away keep their previous
     * state.
     */
    private fun updateEnabledState(position: Int) {
        views.get(position)?.isEnabled = true
        views.get(position - 1)?.isEnabled = false
        views.get(position + 1)?.isEnabled = false
    }

    /**
     * position is the page's offset from the current page, negative on the left. Skipped while a
     * section is flipped open, so the flip listener's translations stay in place.
     */
    override fun transformPage(view: View, position: Float) {
        if (flipView != null) {
            return
        }

        val tag = view.tag
        if (tag is CarouselPage.CreatorCarouselPage) {
            // A creator page stored at position 2 moves three gaps per page of offset; elsewhere
            // it moves two. With pageGap 10 and offset 0.5, the first case gives -15.
            view.translationX = when (tag.position) {
                2 -> -3.0f * position * pageGap
                else -> -2.0f * position * pageGap
            }
        } else if (tag is CarouselPage.SectionCarouselPage) {
            // True for the current page and pages to its right.
            val isNextToProfile = position >= 0.0f
            val boardCreatorPosition = count - 2
            // The factor depends on the page's stored position, on which side it is and on whether
            // it is the page at count - 2. A page at position 3 with offset 0.5 and pageGap 10,
            // not at count - 2, moves by -15.
            view.translationX = when (tag.position) {
                1 -> if (isNextToProfile) -1.0f * pageGap else {
                    if (tag.position == boardCreatorPosition) -3.0f * position * pageGap - pageGap else -4.0f * position * pageGap - pageGap
                }
                2 -> if (isNextToProfile) -4.0f * position * pageGap else {
                    if (tag.position == boardCreatorPosition) -2.0f * position * pageGap else -3.0f * position * pageGap
                }
                boardCreatorPosition -> if (isNextToProfile) -3.0f * position * pageGap else -2.0f * position * pageGap
                else -> -3.0f * position * pageGap
            }
        }
    }
}
