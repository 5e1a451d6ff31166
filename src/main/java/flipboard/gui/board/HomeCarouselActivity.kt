/*
 * Hosts the home carousel, a pager whose pages come from HomeCarouselPagerAdapter: section pages,
 * a profile page, and a board creator page at the last index. onCreate either forwards to a
 * redirect and finishes, or builds the adapter, wires the header buttons, restores a recent saved
 * position, and sends the launch intent through handleIntent. handleIntent ends in
 * refreshCarousel, which loads favorites from UserDataCache on the IO thread and picks a page on
 * the main thread. Creating a board adds a Section to UserDataCache and records newlyAddedSection;
 * the cache's favorite event then refreshes the carousel and animates to the new board. The
 * OnboardingTracker state chooses between a splash flow and a locked new-user flow, each a chain
 * of EduSheets.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import butterknife.bindView

import com.google.firebase.perf.metrics.AppStartTrace

import flipboard.abtest.ExperimentFlags
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.activities.SettingsActivity
import flipboard.app.firebaseAnalytics
import flipboard.create_magazine.EXTRA_REMOTE_ID
import flipboard.create_magazine.EXTRA_SCROLL_TO_BOTTOM
import flipboard.create_magazine.EXTRA_VIEW_MAGAZINE
import flipboard.gui.EduSheet
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.notifications.NotificationSubTabsFragment
import flipboard.gui.section.SectionViewAdapter
import flipboard.io.UserDataCache
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.getAppConfig
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.safeStringExtra
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindTo
import flipboard.widget.FlipboardWidgetManager

import rx.Observable

/**
 * The views are bound lazily by id, so they are usable only after setContentView in onCreate. The
 * redirect branch of onCreate never sets content and never touches them.
 */
class HomeCarouselActivity : FlipboardActivity() {

    val viewPager: HomeCarouselViewPager by bindView(R.id.home_carousel_view_pager)

    private val headerViewWrapper: View by bindView(R.id.header_wrapper)

    val headerView: HomeCarouselHeaderView by bindView(R.id.header)

    private val slidingTitleLayout: SlidingTitleLayout by bindView(R.id.sliding_title_layout)

    /**
     * Assigned only in the non-redirect branch of onCreate. Every later method reads it without a
     * check.
     */
    lateinit var homeCarouselPagerAdapter: HomeCarouselPagerAdapter

    /**
     * Set when a board is created in onCreateBoardClicked. tryAnimateNewBoardCreation reads it and
     * clears it, so each new board is animated at most once, even if several favorite events
     * arrive.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * Holds work to redo after login, set only by the anonymous create-account path.
     * onResumeComplete runs it once, and a failed or cancelled login in onActivityResult drops it
     * first.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * True while new-user onboarding (state 2) runs. It disables the header and swiping, stops
     * back from jumping to cover stories, and makes board creation count as onboarding activation.
     */
    private var interactionDisabled = false
    /**
     * Lets the onboarding start in refreshCarousel's completion run only once per activity
     * instance, even though refreshCarousel runs many times.
     */
    private var onboardingShown = false
    /**
     * Label for the next profile page view event: "toc" or "avatar" when a header tap caused the
     * move. Null means a swipe. It is cleared once the profile page is selected.
     */
    private var savedSectionId: String? = null

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        // Starts at -1, so the first selection is always reported. A repeated selection of the
        // same position is ignored.
        private var lastPosition = -1

        override fun onPageSelected(position: Int) {
            if (lastPosition != position) {
                lastPosition = position
                // Logs a section preview each time a different page becomes selected and
                // currentSection yields a Section.
                val currentSection = currentSection()
                currentSection?.let {
                    UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview,
                                  it).submit()
                }
                if (position == PROFILE_PAGE_POSITION) {
                    homeCarouselPagerAdapter.profilePage?.let {
                        // Falls back to "swipe_right" when no header tap set the label. Clearing
                        // the label afterwards makes a later swipe report correctly.
                        val navFrom = savedSectionId ?: "swipe_right"
                        ProfilePage.trackPageView(navFrom)
                    }
                    savedSectionId = null
                } else if (position == COVER_STORIES_PAGE_POSITION) {
                    tryShowCoverStoriesHint()
                } else if (position == homeCarouselPagerAdapter.count - 1) {
                    homeCarouselPagerAdapter.boardCreatorPresenter?.let {
                        BoardCreatorPresenter.trackPageView()
                    }
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Records the launcher create time for Firebase Performance before any other work runs.
        AppStartTrace.setLauncherActivityOnCreateTime(
                HomeCarouselActivity::class.qualifiedName)
        super.onCreate(savedInstanceState)

        // The redirect copies this intent's extras onto the redirect intent and finishes. No
        // views, adapter or listeners are set up on this path.
        if (FlipboardManager.instance.isRedirectRequired()) {
            val intent = ActivityUtil.getRedirectIntent(this)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtras(getIntent())
            startActivity(intent)
            finish()
        } else {
            // check saved instance state for current feed position
            var savedSectionId: String? = null
            var sectionPresenterState: Pair<Int, Bundle>? = null
            savedInstanceState?.let { state ->
                val timeStamp = state.getLong("saved_section_id_timestamp")
                // Uses elapsedRealtime, the same clock that onSaveInstanceState stamps, so changes
                // to the wall clock do not affect the comparison.
                val elapsedTime = SystemClock.elapsedRealtime() - timeStamp
                // The age limit from config is in seconds and is scaled to milliseconds. Example:
                // with a limit of 300, state saved 200000 ms ago is restored, and state saved
                // 400000 ms ago is not.
                val timeIsCurrent = elapsedTime < getAppConfig().MaxStateRestoreAgeSeconds * 1000L
                // When the state is too old, both the section id and the presenter state are
                // dropped, and the carousel opens at its default.
                if (timeIsCurrent) {
                    savedSectionId = state.getString("saved_section_id")
                    state.getBundle("section_presenter")?.let {
                        // The page index is kept with the presenter bundle so the adapter can
                        // restore the state on that same page. This assigns the local
                        // sectionPresenterState, not a field.
                        val page = state.getInt("section_presenter_page")
                        sectionPresenterState = Pair(page, it)
                    }
                }
            }

            setupWindow()
            setContentView(R.layout.activity_home_carousel)

            // The second lambda receives a float from the adapter. At exactly 1f it raises the
            // header wrapper above the pager and refreshes content; at any other value it puts the
            // pager back on top. The flag makes each switch happen once per crossing. Example: the
            // values 0.4, 1, 1, 0.7 raise the header once and lower it once. The flag starts true,
            // so an initial 1f does nothing until another value has been seen.
            var sectionPageHeaderClickHandled = true
            homeCarouselPagerAdapter = HomeCarouselPagerAdapter(
                    this, viewPager, headerView, slidingTitleLayout,
                    { onCreateBoardClicked(it) },
                    {
                        if (it == 1f && !sectionPageHeaderClickHandled) {
                            headerViewWrapper.bringToFront()
                            sectionPageHeaderClickHandled = true
                            tryUpdateContent(null)
                        } else if (it != 1f && sectionPageHeaderClickHandled) {
                            viewPager.bringToFront()
                            sectionPageHeaderClickHandled = false
                        }
                    })
            // Handed over before the adapter is attached to the pager, so it is already present
            // when pages are first created.
            homeCarouselPagerAdapter.pendingRestore = sectionPresenterState

            viewPager.adapter = homeCarouselPagerAdapter
            swipeBackEnabled = false

            headerView.setSettingsClickListener { startActivity(Intent(this@HomeCarouselActivity, SettingsActivity::class.java)) }
            headerView.setFindFriendsClickListener { ActivityUtil.openFindFriends(this@HomeCarouselActivity,
                                                                    FlipboardManager.instance.getUser().uid,
                                                                    "profile") }
            headerView.setNotificationsClickListener { showNotificationsSheet() }
            headerView.setSearchClickListener{ ActivityUtil.openSearch(this@HomeCarouselActivity, "boards") }
            headerView.setTocClickListener {
                // Must be set before currentItem changes, because onPageSelected reads it to label
                // the profile page view.
                this@HomeCarouselActivity.savedSectionId = "toc"
                viewPager.currentItem = PROFILE_PAGE_POSITION
                homeCarouselPagerAdapter.profilePage?.let {
                    it.showContentPage(ProfileContentPage.TOC)
                }
            }
            headerView.setProfileClickListener {
                this@HomeCarouselActivity.savedSectionId = "avatar"
                viewPager.currentItem = PROFILE_PAGE_POSITION
            }
            headerView.setLogoClickListener {
                // The nav_from value depends on the page shown before the jump:
                // "find_your_passion" on the last page, "profile" on the profile page, otherwise
                // "home_carousel".
                val event = UsageEvent.create(UsageEvent.EventAction.tap_logo,
                                              UsageEvent.EventCategory.general).set(
                        UsageEvent.CommonEventData.nav_from,
                        when {
                            homeCarouselPagerAdapter.isLastPosition(viewPager.currentItem) -> "find_your_passion"
                            viewPager.currentItem == PROFILE_PAGE_POSITION -> "profile"
                            else -> "home_carousel"
                        })
                event.submit()
                viewPager.currentItem = COVER_STORIES_PAGE_POSITION
            }

            // Passes the restored section id as the default, so a recently saved position wins
            // over cover stories when the intent carries no nav action.
            handleIntent(intent, savedSectionId)

            FlipboardManager.instance.registerContentView(contentView)

            // Back first closes an open bottom sheet, then returns to cover stories unless
            // onboarding has locked interaction. Returning false leaves the back press to the
            // remaining handlers.
            addOnBackPressedListener(
                    object : FlipboardActivity.OnBackPressedListener {
                        override fun onBackPressed(): Boolean {
                            return if (bottomSheetLayout.isSheetShowing()) {
                                bottomSheetLayout.dismissSheet()
                                true
                            } else if (!interactionDisabled
                                    && viewPager.currentItem != COVER_STORIES_PAGE_POSITION) {
                                viewPager.setCurrentItem(COVER_STORIES_PAGE_POSITION)
                                true
                            } else {
                                false
                            }
                        }
                    })

            // Widget launches are always tracked as opening cover stories.
            if (intent.safeStringExtra("launch_from") == "widget") {
                FlipboardWidgetManager.trackLaunch(intent, Section.COVER_STORIES_ID, null, null)
            }

            val user = FlipboardManager.instance.getUser()
            // Update fetching is gated by the user object against the current wall-clock time.
            if (user.shouldFetchUpdates(System.currentTimeMillis())) {
                user.fetchUpdates(null)
            }
            // Item actions are shown as status messages, or as a mute sheet for muted items. The
            // subscription is tied to this activity through bindTo.
            user.itemActionBus.events().bindTo(this).subscribe { event ->
                when (event.message) {
                    User.ItemActionMessage.DISINTEREST,
                    User.ItemActionMessage.OFF_TOPIC -> FlipboardUtil.showStatusMessage(contentView,
                                                                        this,
                                                                        R.string.status_disinterest,
                                                                        null)
                    User.ItemActionMessage.FLAGGED_ITEM -> FlipboardUtil.showStatusMessage(contentView,
                                                                           this,
                                                                           R.string.status_flagged_item,
                                                                           null)
                    // Builds two messages from the item's source domain. The sheet's undo button
                    // unmutes that same domain.
                    User.ItemActionMessage.MUTED_ITEM -> {
                        val source = Format.format(resources.getString(R.string.dialog_mute_source_default_message),
                                                         event.item.getSourceDomain())
                        val firstSource = Format.format(resources.getString(R.string.dialog_mute_source_message_for_first), event.item.getSourceDomain())
                        val sheet = EduSheet.create(this, source, firstSource,
                                               ignoreNightMode = true)
                        sheet.useDefaultStyle()
                        sheet.setSecondaryButton(R.string.undo) {
                            user.unmuteSource(event.item.getSourceDomain())
                        }
                        sheet.show()
                    }
                    else -> {}
                }
            }

            // Any favorite change reloads the carousel and then tries the new-board animation. The
            // animation does nothing unless a board was just created here.
            UserDataCache.eventBus.events().bindTo(this).subscribe {
                if (it is UserDataCache.UserDataCacheEvent.FavoriteEvent) {
                    refreshCarousel { tryAnimateNewBoardCreation() }
                }
            }

            // State 1 overlays a splash page whose completion starts the existing-user edu flow.
            // State 2 locks interaction until tryShowFinalNewUserOnboardingEdu unlocks it. Any
            // other state does nothing here.
            when (OnboardingTracker.getState()) {
                1 -> {
                    val splashPage = SplashPagePresenter(this) {
                        showExistingUserOnboardingEduFlow()
                    }

                    // The splash view is added full size on top of the carousel content, with its
                    // own back listener.
                    splashPage.activity.addContentView(splashPage.view, ViewGroup.LayoutParams(
                                               ViewGroup.LayoutParams.MATCH_PARENT,
                                               ViewGroup.LayoutParams.MATCH_PARENT))
                    splashPage.activity.addOnBackPressedListener(splashPage.onBackPressedListener)
                    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.splash_page)
                            .set(UsageEvent.CommonEventData.method, if (FlipboardManager.instance.getUser().isAnonymous())
                                UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user)
                            .submit()
                    // Mirrors the usage event's user type in Firebase Analytics.
                    firebaseAnalytics.logEvent(
                            "enter_splash_page",
                            Bundle().apply {
                                putString("user_type", if (
                                FlipboardManager.instance.getUser().isAnonymous()) "anonymous_user" else
                                    "existing_user")
                            })
                }
                2 -> {
                    setInteractionDisabled(true)
                }
            }

            // Refreshes UserDataCache at most once per 15 minutes of elapsed realtime, as tracked
            // by lastUserCacheRefresh. Example: a create 10 minutes after the last refresh skips
            // it, and one at 16 minutes refreshes and stores the new time.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // 15 minutes
            if (elapsedRealtime - lastUserCacheRefresh > (1000L * 60L * 15L)) {
                UserDataCache.refresh()
                lastUserCacheRefresh = elapsedRealtime
            }

            // Added after handleIntent, so its immediate setCurrentItem calls for the profile or
            // board creator page do not fire onPageSelected. Page changes that refreshCarousel
            // makes later, from its async callback, do fire it.
            viewPager.addOnPageChangeListener(onPageChangeListener)
        }
    }

    private fun showNotificationsSheet() {
        // The sheet peeks at two thirds of the layout height. Example: a height of 1200 gives a
        // translation of 800.
        bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2.0f / 3.0f)
        NotificationSubTabsFragment.newInstance(true).show(supportFragmentManager)
    }

    /**
     * Passes no default section, so a new intent without a nav action goes to cover stories.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent, null)
    }

    /**
     * Order of precedence: onboarding state 1 suppresses all navigation; notifications, profile
     * and board creator navigate directly and pass no section; a section action uses the intent
     * extra; otherwise the default or cover stories is used.
     */
    private fun handleIntent(intent: Intent, defaultSectionId: String?) {
        var sectionId = defaultSectionId
        val navAction = intent.safeStringExtra(EXTRA_NAV_ACTION)
        if (OnboardingTracker.getState() == 1) {
            sectionId = null // don't navigate on first launch
        } else if (navAction == NAV_ACTION_NOTIFICATIONS) {
            sectionId = null
            showNotificationsSheet()
        } else if (navAction == NAV_ACTION_PROFILE) {
            sectionId = null
            viewPager.setCurrentItem(PROFILE_PAGE_POSITION, false)
            // Posted so the header progress is set after the work already queued for the header
            // view.
            headerView.post { HomeCarouselHeaderView.setProgress(headerView, -1f) }
        } else if (navAction == NAV_ACTION_SECTION) {
            // May be null when the extra is missing. refreshCarousel then keeps the previously
            // selected page.
            sectionId = intent.safeStringExtra(EXTRA_NAV_ACTION_SECTION_ID)
        } else if (navAction == NAV_ACTION_CREATE_BOARD) {
            sectionId = null
            viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
        } else {
            if (sectionId == null) {
              sectionId = Section.COVER_STORIES_ID
            }
        }
        // Every path reloads favorites. A non-null sectionId also selects that section once the
        // favorites are loaded.
        refreshCarousel(sectionId)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(
                HomeCarouselActivity::class.qualifiedName)
        super.onResume()
        FlipboardManager.instance.onActivityResumed(this)
        // With a flip view, the current section is passed on so tryUpdateContent skips it. Without
        // one, a preview is logged for the current section and null is passed, so every stale
        // section is refreshed.
        val call: () -> Unit = {
            val newCurrentSection = if (homeCarouselPagerAdapter.flipView !=
                            null) homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem) else null
            if (homeCarouselPagerAdapter.flipView == null) {
                val currentSection = homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)
                if (currentSection != null) {
                    UsageHelper.createEvent(UsageEvent.EventCategory.section,
                                  UsageEvent.EventAction.preview, currentSection).submit()
                }
            }
            tryUpdateContent(newCurrentSection)
        }
        // run now if the adapter is ready, otherwise queue the call until it is
        if (homeCarouselPagerAdapter.favoritesPending) {
            call()
        } else {
            homeCarouselPagerAdapter.pendingFavoritesCallbacks = homeCarouselPagerAdapter.pendingFavoritesCallbacks + call
        }
    }

    /**
     * Runs after returning from login, since onActivityResult is handled before resume. Clearing
     * it means it runs only once.
     */
    override fun onResumeComplete() {
        super.onResumeComplete()
        pendingAction?.invoke()
        pendingAction = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // On success the avatar updates and pendingAction stays set for onResumeComplete. That
            // call re-enters onCreateBoardClicked as a signed-in user.
            LOGIN_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    headerView.updateAvatar(this)
                } else {
                    pendingAction = null
                }
            }
            CREATE_CUSTOM_MAGAZINE_REQUEST_CODE -> {
                // Nothing is done unless the creator returned RESULT_OK with data.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val remoteId = data.getStringExtra(EXTRA_REMOTE_ID)
                    val scrollToBottom = data.getBooleanExtra(EXTRA_SCROLL_TO_BOTTOM, false)
                    val viewMagazine = data.getBooleanExtra(EXTRA_VIEW_MAGAZINE, false)

                    if (scrollToBottom) {
                        // Once the carousel holds the user's sections (the new one among them),
                        // switches to the board creator page, then scrolls to the new magazine.
                        refreshCarousel {
                            viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                            viewPager.scrollToPosition(homeCarouselPagerAdapter.findPosition(remoteId.orEmpty()))
                        }
                    }

                    // Opens the new magazine only if the user's magazine list already contains
                    // that remote id. Otherwise nothing happens.
                    if (viewMagazine) {
                        FlipboardManager.instance.getUser().getMagazines().find {
                            it.remoteid == remoteId
                        }?.let {
                            it.launchInDetail(this, "magazine_create")
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val currentSection = currentSection()
        // Saves the current section's remote id, or null on non-section pages, with an
        // elapsedRealtime stamp that onCreate checks against the age limit.
        outState.putString("saved_section_id", currentSection?.meta?.getRemoteid())
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())

        // Presenter state is saved only when a flip view exists and the adapter's current page is
        // a section page. The page index goes with it so the restore targets that page.
        homeCarouselPagerAdapter.flipView?.let {
            val carouselPage = homeCarouselPagerAdapter.pages[homeCarouselPagerAdapter.currentPosition]
            if (carouselPage is CarouselPage.SectionCarouselPage) {
                val presenter = carouselPage.presenter
                presenter?.let {
                    outState.putBundle("section_presenter", presenter.saveState())
                    outState.putInt("section_presenter_page", homeCarouselPagerAdapter.currentPosition)
                }
            }
        }
    }

    private fun tryShowCoverStoriesHint() {
        // The sheet is shown only when HintManager allows this key. The tap and the show are
        // tracked separately.
        if (HintManager.getInstance().shouldShow("hint_home_carousel_cover_stories")) {
            val sheet = EduSheet.create(this, 2131427564, R.string.home_carousel_this_is_cover_stories, false)
            sheet.setPrimaryButton(R.string.got_it) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.this_is_cover_stories,
                               FirstLaunchHelper.usageMethod())
            }
            sheet.show()
            UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_cover_stories,
                           FirstLaunchHelper.usageMethod())
        }
    }

    /**
     * Anonymous users get a create-account sheet. Signed-in users either open the custom magazine
     * creator or get a board built from the topic info.
     */
    fun onCreateBoardClicked(boardTopicInfo: TopicInfo) {
        if (FlipboardManager.instance.getUser().isAnonymous()) {
            UsageHelper.trackEduShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val sheet = EduSheet.create(this, 2131427568,
                                   R.string.create_account_for_more_message)
            sheet.setPrimaryButton(R.string.create_account) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                // Re-runs this method with the same topic info after a successful login.
                pendingAction = {
                    onCreateBoardClicked(boardTopicInfo)
                }
                AccountLoginActivity.startForResult(this, false, false, "boards", LOGIN_REQUEST_CODE)
            }
            sheet.setSecondaryButton(R.string.no_thanks)
            sheet.show()
        } else {
            if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
                makeCustomMagazine(this, true, "home_carousel")
            } else {
                val creatingBoard = FLProgressDialogFragment()
                creatingBoard.setMessageRes(R.string.dialog_creating_board)
                creatingBoard.show(this, "creating_board")

                val nameInput = boardTopicInfo.title
                val service = boardTopicInfo.service
                var observable: Observable<Section>
                // A topic creates the board on the server, and the non-null assertion turns a
                // missing section into an error that doOnError below handles. A non-topic wraps
                // the remote id in a local Section with no network call.
                if (boardTopicInfo.isTopic()) {
                    val topicId = boardTopicInfo.remoteid
                    observable = FlapClient.getClient().createBoard(
                            nameInput, topicId,
                            listOf(topicId))
                            .map { it.getSection()!! }
                            .doOnNext {
                                 // Announces the new board to the cache and logs the magazine
                                 // event before the section is added to favorites.
                                 UserDataCache.eventBus.post(UserDataCache.UserDataCacheEvent.BoardAddedEvent(it.meta.getRemoteid()))
                                 logMagazineEvent("topical_board",
                                                   1, "home_carousel", it.meta)
                            }
                            .doOnError {
                                it.printStackTrace()
                            }
                } else {
                    observable = Observable.just(Section(boardTopicInfo.remoteid, Section.DEFAULT_TYPE, nameInput, service, null,
                                                         false))
                }
                observable
                        .subscribeOnIo()
                        .flatMap { section ->
                            FirstLaunchHelper.createEvent(UsageEvent.EventAction.exit)
                                    .set(UsageEvent.CommonEventData.section_id,
                                         section.meta.getRemoteid())
                                    .set(UsageEvent.CommonEventData.success, 1)
                                    .submit()
                            // Adding the section produces the favorite event that the onCreate
                            // subscription answers with refreshCarousel and the new-board
                            // animation.
                            UserDataCache.addSection(section, "board_creation")
                            .doOnNext {
                                // During locked onboarding, creating a board counts as activation
                                // and moves the tracker to state 3.
                                if (interactionDisabled) {
                                    UsageEvent.create(UsageEvent.EventAction.activated,
                                                      UsageEvent.EventCategory.firstlaunch).submit()
                                    OnboardingTracker.setState(3)
                                    firebaseAnalytics.logEvent("activated", Bundle())
                                }
                                // canPersonalize is true only for topics whose customizationType
                                // is not "none". Example: a topic with "none" gives false, so no
                                // personalization is shown.
                                newlyAddedSection = NewlyAddedSection(section.meta.getRemoteid(),
                                                                      boardTopicInfo.isTopic() &&
                                                                      boardTopicInfo.customizationType != "none")
                            }
                        }
                        .observeOnMainThread()
                        .doOnTerminate { creatingBoard.dismiss() }
                        .doOnError {
                            // Hitting the favorites limit gets its own message. Any other failure
                            // shows the generic error dialog.
                            if (it is MaxFavoritesReachedException) {
                                showMaxFavoritesError(this, nameInput)
                            } else {
                                val errorDialog = FLAlertDialogFragment()
                                errorDialog.setTitle(R.string.title_error_creating_board)
                                errorDialog.setMessage(R.string.dialog_message_error_creating_board)
                                errorDialog.show(this, "error_creating_board")
                                it.printStackTrace()
                            }
                        }
                        .subscribe(ObserverAdapter())
            }
        }
    }

    /**
     * Shown only when the experiment flag is on. Cancelling the sheet finishes the activity.
     */
    private fun tryShowPassionPickerEdu() {
        // show passion picker edu if experiment flag is set
        if (ExperimentFlags.passionPickerEduEnabled) {
            UsageHelper.trackEduShown(UsageEvent.EventDataType.find_your_passion,
                           UsageEvent.MethodEventData.new_user)
            val sheet = EduSheet.create(this, 2131427970,
                                   R.string.edu_findpassions, false)
            sheet.setOnCancelListener { finish() }
            sheet.setPrimaryButton(R.string.not_now) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.find_your_passion,
                               UsageEvent.MethodEventData.new_user)
            }
            sheet.show()
        }
    }

    private fun tryAnimateNewBoardCreation() {
        // Consumes the pending board, so later favorite events do nothing.
        val newSection = newlyAddedSection ?: return
        newlyAddedSection = null
        val canPersonalize = newSection.canPersonalize
        // The callback reads the section at currentItem, so it relies on the scroll having landed
        // on the new board.
        viewPager.scrollToPosition(homeCarouselPagerAdapter.findPosition(newSection.remoteId), 0L) {
            val section = homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)
            if (canPersonalize && section != null) {
                // A personalizable board is marked justCreated and personalized, and the final edu
                // follows. Otherwise a stale section is refreshed in the background before the
                // final edu.
                section.justCreated = true
                showPersonalization(this, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    tryShowFinalNewUserOnboardingEdu()
                }
            } else {
                if (section != null && section.isStale()) {
                    FlapClient.refreshSection(section).subscribeOnIo().subscribe(ObserverAdapter())
                }
                tryShowFinalNewUserOnboardingEdu()
            }
        }
    }

    private fun tryShowFinalNewUserOnboardingEdu() {
        // Acts only during locked onboarding. It scrolls to the last page, and every exit from the
        // sheet (cancel, primary, secondary) unlocks interaction.
        if (interactionDisabled) {
            viewPager.scrollToPosition(homeCarouselPagerAdapter.count - 1, 0L) {
                val onOnboardingComplete = { setInteractionDisabled(false) }
                UsageHelper.trackEduShown(UsageEvent.EventDataType.add_another_magazine,
                               UsageEvent.MethodEventData.new_user)
                val sheet = EduSheet.create(this, 2131427594,
                                       R.string.new_user_onboarding_add_another_magazine, false)
                sheet.setOnCancelListener(onOnboardingComplete)
                sheet.setPrimaryButton(R.string.new_user_onboarding_finish_onboarding_button) { onOnboardingComplete() }
                sheet.setSecondaryButton(R.string.no_thanks) { onOnboardingComplete() }
                sheet.show()
            }
        }
    }

    /**
     * Chains three sheets through their primary buttons. Cancelling either of the first two
     * finishes the activity. The inner sheet variables shadow the outer one.
     */
    private fun showExistingUserOnboardingEduFlow() {
        val onCancelListener = { finish() }
        val method = if (FlipboardManager.instance.getUser().isAnonymous())
            UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
        UsageHelper.trackEduShown(UsageEvent.EventDataType.meet_your_new_profile,
                       method)
        val sheet = EduSheet.create(this, 2131427919,
                               R.string.home_carousel_profile_mention, false)
        sheet.setOnCancelListener(onCancelListener)
        sheet.setPrimaryButton(R.string.next_button) {
            UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_your_home, method)
            val sheet = EduSheet.create(this, 2131427590,
                                   R.string.home_carousel_home_mention, false)
            sheet.setOnCancelListener(onCancelListener)
            sheet.setPrimaryButton(R.string.next_button) {
                UsageHelper.trackEduShown(UsageEvent.EventDataType.find_your_passion, method)
                UsageEvent.create(UsageEvent.EventAction.introduced_4_0, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.method, method)
                        .submit()
                // State 3 is recorded before the last sheet appears, so dismissing that sheet
                // still leaves onboarding complete.
                OnboardingTracker.setState(3)
                // The anonymous final sheet offers account creation and has no cancel listener, so
                // cancelling it does not finish the activity.
                if (FlipboardManager.instance.getUser().isAnonymous()) {
                    val sheet = EduSheet.create(this, 2131427972,
                                           R.string.create_account_for_more_message, false)
                    sheet.setPrimaryButton(R.string.create_account) {
                        UsageHelper.trackEduTapped(UsageEvent.EventDataType.find_your_passion, method)
                        AccountLoginActivity.startForResult(this, false, false, "boards", LOGIN_REQUEST_CODE)
                    }
                    sheet.setSecondaryButton(R.string.no_thanks) {
                    }
                    sheet.show()
                } else {
                    val sheet = EduSheet.create(this, 2131427972,
                                           2131427971, false)
                    sheet.setOnCancelListener(onCancelListener)
                    sheet.setPrimaryButton(R.string.action_try_now_button) {
                    }
                    sheet.show()
                }
            }
            sheet.show()
        }
        sheet.show()
    }

    /**
     * Gathers every cached favorite plus cover stories and keeps those fetched longer ago than the
     * refresh interval. Example: with 30 minutes, the cut-off is 1800000 ms, so a section fetched
     * 20 minutes ago is skipped. All kept sections go into one update request.
     */
    private fun tryUpdateContent(currentFeed: Section?) {
        UserDataCache.sections()
                .subscribeOnIo()
                .flatMap(OneByOne())
                .concatWith(Observable.just(FlipboardManager.instance.getUser().getCoverStories()))
                .filter {
                    (SystemClock.elapsedRealtime() - it.lastFetchTime) > ExperimentFlags.contentRefreshIntervalMinutes * 60000L
                }
                .filter {
                    // Leaves out the feed already on screen when one was given.
                    currentFeed == null || !it.matches(currentFeed)
                }
                .toList()
                .doOnNext { feedSections ->
                    val request = FlipboardManager.instance.createUpdateRequest(FlipboardManager.instance.getUser())
                    for (section in feedSections) {
                        request.addSection(section)
                    }
                    request.start()
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Locks or unlocks the header and pager swiping together with the flag.
     */
    private fun setInteractionDisabled(disabled: Boolean) {
        interactionDisabled = disabled
        headerView.setEnabled(!disabled)
        viewPager.setScrollEnabled(!disabled)
    }

    /**
     * Reloads favorites and picks a page in this order: navSectionId if found, else the last page
     * if it was showing, else the previously selected section. onDone runs after that choice.
     */
    fun refreshCarousel(navSectionId: String? = null, onDone: (() -> Unit)? = null) {
        UserDataCache.sections()
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext {
                    val oldPosition = homeCarouselPagerAdapter.currentPosition
                    // The position is captured before setFavorites, because the page count may
                    // change. Example: on page 4 of 5, adding a favorite gives 6 pages, and the
                    // pager moves to index 5.
                    val backSwipe = oldPosition == homeCarouselPagerAdapter.count - 1
                    val prevSelectedSection = homeCarouselPagerAdapter.getSectionAt(oldPosition)
                    homeCarouselPagerAdapter.setFavorites(it)

                    if (navSectionId != null) {
                        val idx = homeCarouselPagerAdapter.findPosition(navSectionId)
                        if (idx != PagerAdapter.POSITION_NONE) {
                            viewPager.setCurrentItem(idx, false)
                        }
                    } else if (backSwipe) {
                        viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                    } else if (prevSelectedSection != null) {
                        // reportMissing is false because a removed section is an expected outcome
                        // here.
                        val idx =
                                homeCarouselPagerAdapter.findPosition(prevSelectedSection.meta.getRemoteid(),
                                                           reportMissing = false)
                        // Accepts indices 0 through size+1 and so rejects POSITION_NONE, which is
                        // negative.
                        if (idx in 0..it.size + 1) {
                            viewPager.setCurrentItem(idx, false)
                        }
                    }
                    onDone?.invoke()
                }.doOnError {
                    it.printStackTrace()
                }.doOnCompleted {
                    // Starts the new-user flow once, and only while interaction is locked. It
                    // shows cover stories, then either the home edu followed by a 500 ms scroll to
                    // the creator page, or a 1000 ms scroll directly, and ends in the passion
                    // picker edu.
                    if (interactionDisabled && !onboardingShown) {
                        onboardingShown = true
                        viewPager.setCurrentItem(COVER_STORIES_PAGE_POSITION,
                                                       false)
                        if (ExperimentFlags.homeEduEnabled) {
                            UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_your_home,
                                           UsageEvent.MethodEventData.new_user)
                            val sheet = EduSheet.create(this, 2131427589, 2131427588, false)
                            sheet.setOnCancelListener { finish() }
                            sheet.setPrimaryButton(R.string.next_button) {
                                UsageHelper.trackEduTapped(UsageEvent.EventDataType.this_is_your_home,
                                               UsageEvent.MethodEventData.new_user)
                                viewPager.scrollToPosition(homeCarouselPagerAdapter.count - 1, 500L) {
                                    tryShowPassionPickerEdu()
                                }
                            }
                            sheet.show()
                        } else {
                            viewPager.scrollToPosition(homeCarouselPagerAdapter.count - 1, 1000L) {
                                tryShowPassionPickerEdu()
                            }
                        }
                    }
                }
                .subscribe(SubscriberAdapter())
    }

    /**
     * Carries a new board's remote id and whether personalization may follow, from creation to the
     * carousel animation.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * Each subtype maps to a nav action in createIntent. Toc is a Profile and so opens the profile
     * page. CoverStories is a ShowSection fixed to the cover stories id.
     */
    sealed class Action {
        class CreateBoard: Action()
        class Notifications: Action()
        open class Profile: Action()
        class Toc: Profile()
        open class ShowSection(val sectionId: String): Action()
        class CoverStories: ShowSection(Section.COVER_STORIES_ID)
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell login results from magazine-creator
         * results.
         */
        private const val LOGIN_REQUEST_CODE = 1337
        const val CREATE_CUSTOM_MAGAZINE_REQUEST_CODE = 1338

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: Action? = null) =
                Intent(context, HomeCarouselActivity::class.java).apply {
                    putExtra(NAV_FROM_EXTRA, navFrom)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val navAction = when (action) {
                        is Action.Notifications -> NAV_ACTION_NOTIFICATIONS
                        is Action.Profile -> NAV_ACTION_PROFILE
                        is Action.CreateBoard -> NAV_ACTION_CREATE_BOARD
                        is Action.ShowSection -> {
                            // The section id extra is added only for ShowSection and its subtypes.
                            putExtra(EXTRA_NAV_ACTION_SECTION_ID,
                                     action.sectionId)
                            NAV_ACTION_SECTION
                        }
                        null -> null
                    }
                    putExtra(EXTRA_NAV_ACTION, navAction)
                }
    }

    /**
     * The toolbar back button runs the same listener chain as the system back button.
     */
    override fun onToolbarBackPressed() {
        onBackPressed()
    }

    override fun currentSection(): Section? {
        return homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)
    }

    override fun currentFeedItems(): List<FeedItem>? {
        // Returns the items of the flip view's current group, or an empty list when that group has
        // none or no flip view exists. The cast assumes the flip view's adapter is a
        // SectionViewAdapter.
        homeCarouselPagerAdapter.flipView?.let {
            val sectionViewAdapter = it.adapter as SectionViewAdapter
            return sectionViewAdapter.groups[it.currentItem].items ?: return arrayListOf()
        }
        return arrayListOf()
    }

    override fun usageScreenName(): String {
        // The when has no else, so it is exhaustive over the three CarouselPage subtypes.
        val carouselPage = homeCarouselPagerAdapter.pages[viewPager.currentItem]
        return when (carouselPage) {
          is CarouselPage.SectionCarouselPage -> "home_carousel_section"
          is CarouselPage.ProfileCarouselPage -> "home_carousel_profile"
          is CarouselPage.CreatorCarouselPage -> "home_carousel_board_creation"
        }
    }

    /**
     * Records the launcher start time before the base class starts.
     */
    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(
                HomeCarouselActivity::class.qualifiedName)
        super.onStart()
    }
}
