/*
 * Builds the pages of a section's flip view, one page for each Group: a carousel for the favorite
 * cover group, or a SectionPage filled with one view holder per feed item. instantiateItem gets
 * the page from getPageForGroup and sets its cover flags. It then gives the page a header toolbar,
 * reusing a detached one from a pool or inflating a new one and filling its menu. destroyItem
 * detaches that toolbar and returns it to the pool. getPageForGroup picks a loading, ad or content
 * page and calls createViewHolder for each item, which chooses the item view by item type, device
 * and template area and calls itself again for wrapper views. The set of hidden item ids is
 * shared: user events add to it, and pages built later show those items as hidden placeholders.
 */
package flipboard.gui.section

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.util.ArrayMap
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.createCarouselView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.item.EducationModuleView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.GenericSuggestedFollowItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardCarousel
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Observer
import flipboard.toolbox.Reuse
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.SocialHelper
import flipboard.util.VideoUtil
import flipboard.util.bindTo
import flipboard.util.reportError

import java.util.LinkedHashSet

import rx.functions.Action1

/**
 * Flip adapter for one section. inverted decides whether groups are sticky, allowFollow gates the
 * toolbar follow button, and openedFromThirdParty changes toolbar navigation and disables the
 * masthead title click. The listeners are handed to every page, toolbar and item view that this
 * adapter builds.
 */
class SectionViewAdapter(private val activity: FlipboardActivity,
                                private val section: Section,
                                private val onClickListener: View.OnClickListener,
                                private val onLongClickListener: View.OnLongClickListener,
                                private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
                                private val mastheadClickListener: View.OnClickListener,
                                private val onHorizontalPageChange: () -> Unit,
                                private val navFrom: String,
                                private val inverted: Boolean,
                                private val allowFollow: Boolean,
                                private val openedFromThirdParty: Boolean,
                                private val usageTracker: SectionViewUsageTracker?) : FlipAdapter() {
    /**
     * One page per entry, in order. getCount and getItemPosition read this list directly, so the
     * list must hold the groups the flip view is currently showing.
     */
    var groups: List<Group> = emptyList()
    /**
     * Ids of items the user hid, kept in insertion order. The set is handed to getPageForGroup
     * each time a page is instantiated, so only pages built after an id arrives render that item
     * as hidden.
     */
    var hiddenItemIds: MutableSet<String> = LinkedHashSet()

    /**
     * Holds toolbars that destroyItem detached from their pages. instantiateItem takes one out
     * when its light or dark style matches the page being built.
     */
    private val toolbarPool = Reuse<View>()

    init {
        // The subscription is bound to the activity's lifecycle through bindTo. Only ItemHidden
        // messages are used, and an item without an id is ignored.
        FlipboardManager.instance.getUser().eventBus.events().bindTo(activity).subscribe(object : Action1<User.UserBusMessage> {
            override fun call(userBusMessage: User.UserBusMessage) {
                if (userBusMessage is User.ItemHidden) {
                    userBusMessage.item.id?.let { hiddenItemIds.add(it) }
                }
            }
        })
    }

    override fun getCount(): Int = groups.size

    /**
     * Returns POSITION_NONE when the page's group is no longer in groups. Any other object is
     * located by the FAVORITE_COVER group.
     */
    override fun getItemPosition(`object`: Any): Int {
        return when (`object`) {
            is SectionPage -> {
                // indexOf compares groups with equals, so a page keeps its slot as long as an
                // equal group is still in the list. For example, if its group is now at index 3
                // the page moves to 3; if the group is gone it gets POSITION_NONE.
                groups.indexOf(`object`.group).let {
                    if (it < 0) FlipAdapter.POSITION_NONE else it
                }
            }
            else -> {
                // The only non-SectionPage object this adapter creates is the carousel view, so
                // such an object is placed at the first FAVORITE_COVER group.
                val position = groups.indexOfFirst { it.type == Group.Type.FAVORITE_COVER }
                if (position < 0) FlipAdapter.POSITION_NONE else position
            }
        }
    }

    /**
     * Builds and attaches the page for groups[position] and returns that same view as the page
     * key, which isViewFromObject compares by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        // Must run before the page is built: getPageForGroup reads group.sticky to force opaque
        // item headers, and the divider rule below reads it as well.
        group.sticky = !inverted
        val view: View
        if (group.type == Group.Type.FAVORITE_COVER) {
            // The container is cast to FlipView here, so the favorite cover path requires that the
            // adapter is attached to a FlipView.
            view = createCarouselView(activity, container as FlipView, section)
            container.addPage(view, false)
        } else {
            val page = getPageForGroup(activity, section, group, hiddenItemIds, onClickListener, onLongClickListener, onHorizontalPageChange, usageTracker, navFrom)
            view = page
            // Only the first page of a section can become a topic or profile cover.
            if (position == 0) {
                if (section.isTopic()) {
                    page.hideHeaderTitle()
                    page.coverPage = true
                    page.topicCoverPage = true
                    page.fullBleed = false
                    page.setHeaderBackgroundStyle(false)
                } else {
                    // A profile section gets a profile cover when it has the privateProfile flag,
                    // or when any of its sidebar groups is a profile group with at least one item.
                    // A profile whose sidebar groups are all empty gets a normal header.
                    val showProfileCover = if (section.isProfile()) {
                        if (section.hasFlag("privateProfile")) {
                            true
                        } else {
                            val sidebarGroups = section.sidebarGroups
                            (sidebarGroups ?: emptyList()).asSequence()
                                    .filter { it.items?.isNotEmpty() == true }
                                    .filter { section.isProfileGroup(it) }
                                    .any()
                        }
                    } else {
                        false
                    }
                    if (showProfileCover) {
                        page.hideHeaderTitle()
                        page.coverPage = true
                        page.profileCoverPage = true
                        page.alwaysHideSeparator = true
                        page.fullBleed = false
                        page.setHeaderBackgroundStyle(false)
                    }
                }
            }

            // Set before the header is configured, because toolbar navigation and the title click
            // both read this flag.
            page.openedFromThirdParty = openedFromThirdParty

            page.mastheadClickListener = mastheadClickListener

            // Pages without a header view skip all toolbar work, but they are still bound and
            // added to the container below.
            val header = page.headerView
            if (header != null) {
                // Reads alwaysHideSeparator and fullBleed, so the cover flags above must be set
                // first. It groups as alwaysHideSeparator || (!fullBleed && (sticky || franchise))
                // || the preference.
                var hideDivider = page.alwaysHideSeparator || !page.fullBleed && (page.group.sticky || page.group.franchiseMeta != null) || FlipboardManager.instance.sharedPrefs.getBoolean("pref_key_hide_fullbleed_dividers", false)
                // A light dress is used when the page has a header background, or when it is full
                // bleed and not a cover. For example, fullBleed true with coverPage false gives
                // light; a cover without a header background gives dark.
                var dressStyleLight = page.headerBackground || page.fullBleed && !page.coverPage
                when {
                    page.topicCoverPage -> header.setTopicCover(page.section)
                    page.profileCoverPage -> header.setProfileCover(page.section)
                    else -> {
                        // A non-blank franchise title takes priority over the gradient: the
                        // franchise header is shown, the divider is hidden and the dark dress is
                        // forced.
                        val headerMeta = page.group.franchiseMeta
                        if (!headerMeta?.title.isNullOrBlank()) {
                            header.setFranchise(page.section, page.group.franchiseMeta)
                            hideDivider = true
                            dressStyleLight = false
                        } else if (dressStyleLight && !page.coverPage && page.useGradient) {
                            // Add a gradient behind the header when this isn't a cover page
                            header.setBackgroundResource(R.drawable.fl_header_protection)
                        }
                    }
                }

                val user = FlipboardManager.instance.getUser()
                // Reuse a pooled toolbar of the same dress style if there is one
                val pooledIndex = toolbarPool.items.indexOfFirst { it is FLToolbar && it.isLightStyle() == dressStyleLight }
                var toolbar: FLToolbar? = if (pooledIndex >= 0) toolbarPool.items.removeAt(pooledIndex) as FLToolbar else null
                if (toolbar == null) {
                    val layoutId = if (dressStyleLight) R.layout.fl_header_toolbar_light else R.layout.fl_header_toolbar_dark
                    // Inflated with the page as the layout parent so its layout params resolve,
                    // but not attached to the page; the header takes it through setToolbar.
                    toolbar = LayoutInflater.from(page.context).inflate(layoutId, page, false) as FLToolbar
                    header.setToolbar(toolbar)
                    toolbar.addOnMenuItemClickListener(onMenuItemClickListener)
                    if (User.isMenuEnabled()) {
                        toolbar.inflateMenu(R.menu.content_overlay)
                        toolbar.setMenuItemVisible(R.id.open_tablet_item, FlipboardApplicationHelper.isTablet)
                        toolbar.setMenuItemVisible(R.id.menu_pause_audio, FLAudioManager.instance?.isPlaying() == true)
                        toolbar.setMenuItemVisible(R.id.menu_promote, FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TOC)
                        toolbar.setMenuItemVisible(R.id.menu_item_subscribe, false)
                        toolbar.setMenuItemVisible(R.id.menu_notice_lib_id, false)
                        // Each web link becomes a menu item, and its URL is stored under the hash
                        // code of its title. A link without a title still adds a menu item, but it
                        // gets no URL entry.
                        val sectionId = page.section.meta.remoteid
                        val webLinkUrls = ArrayMap<Int, String?>()
                        for (webLink in user.getWebLinks(sectionId)) {
                            toolbar.addMenuItem(webLink.title)
                            val title = webLink.title
                            if (title != null) {
                                webLinkUrls.put(title.hashCode(), webLink.url)
                            }
                        }
                        if (!webLinkUrls.isEmpty()) {
                            // The extra listener is added only when at least one titled link
                            // exists. It is given the page and the title-hash-to-URL map.
                            toolbar.addOnMenuItemClickListener(WebLinkMenuClickListener(page, webLinkUrls))
                        }
                    }
                    toolbar.setCustomTitleView(R.layout.fl_header_title)
                    FLToolbar.prepare()
                    // The profile menu item is shown only on a profile cover whose meta has a
                    // profile section link. A profile cover without that link logs an unwanted
                    // usage event, and the item stays hidden.
                    var hasProfileLink = false
                    if (page.profileCoverPage) {
                        if (page.section.getMeta().getProfileSectionLink() != null) {
                            hasProfileLink = true
                        } else {
                            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "profile_has_null_profile_section_link")
                        }
                    }
                    toolbar.setMenuItemVisible(R.id.menu_profile, hasProfileLink)
                    // The block or unfollow item is shown for profile sections other than the
                    // user's own. The section counts as the user's own only when it is a user
                    // section and the uid is non-null, not "0" and equal to the meta user id. For
                    // example, uid "42" against meta user id "42" hides the item.
                    val canBlockOrUnfollow = if (page.section.isProfile()) {
                        val profileSection = page.section
                        val isOwnProfile = if (profileSection.isUserSection()) {
                            val userId = FlipboardManager.instance.getUser().uid
                            userId != null && userId != "0" && userId == profileSection.meta.getUserid()
                        } else {
                            false
                        }
                        !isOwnProfile
                    } else {
                        false
                    }
                    toolbar.setMenuItemVisible(R.id.menu_block_or_unfollow_profile, canBlockOrUnfollow)
                    // The item's title is the block string when the section is blockable and the
                    // unfollow string otherwise; both are formatted with the section title.
                    toolbar.setMenuItemTitle(R.id.menu_block_or_unfollow_profile, page.context.getString(if (page.section.isBlockable()) R.string.block else R.string.unfollow, page.section.getTitle()))
                    if (page.section.isFollowable(user)) {
                        toolbar.setFollowSection(page.section, page.navFrom)
                    } else {
                        toolbar.setFollowButtonVisibility(View.GONE)
                    }
                    toolbar.updateNavigation(true, page.openedFromThirdParty, null)
                    // The cart item is hidden when the section meta has no checkout URL, and only
                    // when the menu was inflated above.
                    if (User.isMenuEnabled() && page.section.getMeta().getEcommerceCheckoutURL() == null) {
                        toolbar.setMenuItemVisible(R.id.menu_item_my_cart, false)
                    }
                    val currentColumnSettingsStr = SettingsDensityActivity.getDensityName(page.section.getColumnDensity(), true)
                    // The column settings item is titled with the resource title, a colon, and the
                    // density name of the section's current column density.
                    val columnSettingsStr = FlipboardManager.getAppResources().getString(R.string.column_settings_title) + ": " + currentColumnSettingsStr
                    toolbar.setMenuItemTitle(R.id.column_settings, columnSettingsStr)
                }

                // Update menu items for the current page.
                val isCoverPage = page.group.items.firstOrNull()?.isSectionCover() == true
                toolbar.setMenuItemVisible(R.id.menu_item_subscribe, isCoverPage && page.section.isSubscribable())
                // "subscribed" here means a magazine the current user owns. It shows the save item
                // and, inverted, allows the copy item.
                val subscribed = page.section.isMagazine() && page.section.isOwnedBy(page.mgr.getUser())
                toolbar.setMenuItemVisible(R.id.menu_item_save, isCoverPage && subscribed)
                val isCopyEnabled = !subscribed && page.mgr.getUser().canCopy(page.section)
                toolbar.setMenuItemVisible(R.id.menu_item_copy, isCoverPage && isCopyEnabled)
                val shareSection = page.section
                // Share is shown for magazines the user owns or that appear among the user's
                // magazines under the same remote id.
                val shareEnabled = shareSection.isMagazine() && (shareSection.isOwnedBy(user) || user.getMagazine(shareSection.meta.getRemoteid()) != null)
                toolbar.setMenuItemVisible(R.id.menu_item_share, shareEnabled)
                // The hide item is shown only for sections whose meta is not marked private.
                val hideEnabled = !page.section.meta.get_private()
                toolbar.setMenuItemVisible(R.id.menu_item_hide, hideEnabled)

                val title = toolbar.getTitleView()
                if (title != null) {
                    title.visibility = if (page.titleHidden) View.GONE else View.VISIBLE
                    // When the section was opened from a third party, the title gets no click
                    // listener, and its logo, text and info button are left as they are.
                    if (!page.openedFromThirdParty) {
                        title.setOnClickListener(mastheadClickListener)

                        val titleText = title.findViewById<View>(R.id.header_title_text) as FLTextIntf
                        // The masthead logo variant matches the dress style. If there is no logo
                        // with a valid URL, the text title is shown instead.
                        val logoImage = if (dressStyleLight) page.section.getMeta().getMastheadLogoLight() else page.section.getMeta().getMastheadLogoDark()
                        if (logoImage != null && logoImage.hasValidUrl()) {
                            val logoImageView = title.findViewById<View>(R.id.header_title_logo) as FLMediaView
                            logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            Load.with(title.context).load(logoImage).centerInside().into(logoImageView)
                            logoImageView.setVisibility(View.VISIBLE)
                            titleText.setVisibility(View.GONE)
                        } else {
                            titleText.setText(page.section.getTitle())
                            // One header observer is kept per page, so binding a toolbar to the
                            // same page again does not add another.
                            if (page.sectionObserver == null) {
                                page.sectionObserver = SectionPageHeaderObserver(titleText, page)
                            }
                            // White text on the light dress and extra dark gray on the dark dress.
                            titleText.setTextColor(ContextCompat.getColor(title.context, if (dressStyleLight) R.color.white else R.color.gray_extra_dark))
                        }

                        val infoButton = title.findViewById<View>(R.id.header_title_info) as ImageView
                        if (page.section.isTocSection()) {
                            infoButton.setVisibility(View.GONE)
                        } else {
                            // mutate() gives this drawable its own state, so the tint does not
                            // change other users of the same info resource.
                            val infoButtonIcon = ColorFilterUtil.tint(ResourcesCompat.getDrawable(title.resources, R.drawable.info, null)!!.mutate(),
                                    if (dressStyleLight) Color.WHITE else Color.BLACK)

                            infoButton.setImageDrawable(infoButtonIcon)
                            // A tap on the info icon is forwarded to the title, which runs the
                            // masthead click listener set above.
                            infoButton.setOnClickListener(View.OnClickListener { title.performClick() })
                        }
                    }
                }

                toolbar.setDividerEnabled(!hideDivider)
                toolbar.setFollowButtonVisibility(if (allowFollow && page.section.isFollowable(user)) View.VISIBLE else View.GONE)
                // Attaches the toolbar to the header. For a pooled toolbar this is the only
                // attach, since the setToolbar call in the inflate branch did not run.
                header.setToolbar(toolbar)
            }
            // Items are bound only after the header flags and toolbar are in place, and then the
            // page is added to the container.
            page.bindItems()
            container.addView(page)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, `object`: Any) {
        // The object is cast to ViewGroup, so every page or carousel returned by instantiateItem
        // must be a ViewGroup.
        container.removeView(`object` as ViewGroup)
        if (`object` is SectionPage) {
            val headerView = `object`.headerView
            val toolbar = headerView?.getToolbar()
            if (toolbar != null) {
                // Remove the toolbar because we might want to attach it somewhere else.
                headerView.removeView(toolbar)
                // A toolbar goes back to the pool only if removing it actually left it without a
                // parent; otherwise a warning is reported and the toolbar is dropped.
                if (toolbar.parent == null) {
                    toolbarPool.put(toolbar)
                } else {
                    reportError(IllegalStateException("Toolbar still had a parent"), FlipboardUtil.ErrorSeverity.WARNING, "Parent was a ${toolbar.parent?.javaClass}")
                }
            }
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    /**
     * Layout facts about one item's slot on a page. The fields are mutable: wrapper views set
     * hasOpaqueHeader on the same instance they pass to their nested child, so the child's
     * full-bleed decision sees the change.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            private var positionInGroup: Int)

    companion object {
        /**
         * Builds a single item view outside a page. There is no container group, auto play is
         * allowed, the item is not hidden or nested, and horizontal page changes are ignored.
         */
        fun getViewForItem(inflater: LayoutInflater, group: ViewGroup?, section: Section, item: FeedItem,
                                    itemViewFlags: ItemViewFlags, onClickListener: View.OnClickListener,
                                    onLongClickListener: View.OnLongClickListener,
                                    usageTracker: SectionViewUsageTracker?): SectionViewHolder =
                createViewHolder(inflater, group, section, null, item, itemViewFlags, true,
                        false, onClickListener, onLongClickListener,
                        { }, false, usageTracker)

        /**
         * Picks the view holder for one item. Branches are tested in order and the first match
         * wins, so a hidden item always gets the placeholder whatever its type. Wrapper types call
         * this again with isNested true and auto play off. Types that match no branch, and empty
         * albums, end up as a GenericSectionItemView.
         */
        private fun createViewHolder(inflater: LayoutInflater, group: ViewGroup?, section: Section, containerGroup: Group?,
                                     item: FeedItem, itemViewFlags: ItemViewFlags,
                                     allowAutoPlay: Boolean, isHidden: Boolean, onClickListener: View.OnClickListener,
                                     onLongClickListener: View.OnLongClickListener, onHorizontalPageChange: () -> Unit,
                                     isNested: Boolean, usageTracker: SectionViewUsageTracker?): SectionViewHolder {
            val isPortrait = FlipboardApplicationHelper.appResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // The area's full-bleed flag for the current orientation is the starting point. An
            // opaque header, a phone table of contents or a topic section each turn it off for the
            // item.
            val fullBleed = if (isPortrait) itemViewFlags.area.getFullBleedPortrait() else itemViewFlags.area.getFullBleedLandscape()

            val isPhoneToc = section.isTocSection() && FlipboardApplicationHelper.isPhone

            val isTopic = section.isTopic()
            val fullBleedItem = fullBleed && !itemViewFlags.hasOpaqueHeader && !isPhoneToc && !isTopic
            // Whether the area is wider than 5:4 on screen
            val isWide = AndroidUtil.getScreenWidth() * itemViewFlags.area.getWidth(isPortrait) /
                    (AndroidUtil.getScreenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25

            var viewHolder: SectionViewHolder? = null

            if (isHidden) {
                val hiddenItemView = GenericSectionItemView(inflater.context, group)
                val textView = hiddenItemView.getView().findViewById<View>(R.id.generic_section_item_text) as FLTextIntf
                textView.setText(inflater.context.resources.getString(R.string.item_hidden_text))
                viewHolder = hiddenItemView
            } else if (item.isStoryBoard()) {
                viewHolder = StoryBoardCarousel(inflater.context).apply {
                    setSectionViewUsageTracker(usageTracker)
                    setViewFlags(itemViewFlags)
                    itemClickListener = onClickListener
                    itemLongClickListener = onLongClickListener
                    this.onHorizontalPageChange = onHorizontalPageChange
                }
            } else if (ExperimentFlags.roundUpEnabled && FlipboardApplicationHelper.isPhone &&
                    containerGroup?.items?.size == 1 && !isNested && item.isRoundUp()) {
                // If there is only one item in a group and that item is a round up, there is special handling to create this view
                viewHolder = RoundUpItemView(inflater.context).apply {
                    setSectionViewUsageTracker(usageTracker)
                    tag = item

                    val childView = createViewHolder(inflater, this, section, containerGroup, item, itemViewFlags, false, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, usageTracker)
                    this.setChildView(childView)
                    val childItemView = childView.getView()
                    childView.setItem(section, item)

                    childItemView.setOnLongClickListener(onLongClickListener)
                    childItemView.setOnClickListener(onClickListener)
                    childItemView.tag = item
                }
            } else if (item.isStatus()) {
                viewHolder = inflater.inflate(R.layout.section_item_status_view, group, false) as StatusItemView
            } else if (!isNested && FlipboardManager.instance.sharedPrefs.getBoolean("use_big_caption_layout", false) && FlipboardApplicationHelper.isPhone && item.getCaptionItem() != null && item.hasImage() && itemViewFlags.itemsOnPage == 1) {
                viewHolder = (inflater.inflate(R.layout.section_item_big_caption, group, false) as BigCaptionItemView).apply {
                    // Set before the child is created. The child shares this flags object, so its
                    // fullBleedItem becomes false.
                    itemViewFlags.hasOpaqueHeader = true
                    setItem(section, item)

                    val childView = createViewHolder(inflater, this, section, containerGroup, item, itemViewFlags, false, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, usageTracker)
                    childView.setItem(section, item)
                    childView.getView().tag = item
                    childView.getView().setOnClickListener(onClickListener)
                    childView.getView().setOnLongClickListener(onLongClickListener)

                    this.setChildView(childView)
                    this.getView().tag = item
                }
            } else if (item.isVideo() && item.customizerVideoUrl != null && VideoUtil.isInlineVideoEnabled()) {
                viewHolder = InlineVideoItemView(inflater.context)
            } else if (item.isVideo() && item.getH264URL() != null) {
                viewHolder = AutoPlayVideoItemView(inflater.context).apply {
                    sectionViewUsageTracker = usageTracker
                    this.allowAutoPlay = allowAutoPlay
                    tag = item
                }
            } else if (item.isImage() || item.isVideo()) {
                if (FlipboardApplicationHelper.isTablet) {
                    val tabletItemView = inflater.inflate(R.layout.section_item_full_bleed_image_tablet, group, false) as ImageItemViewTablet
                    tabletItemView.findViewById<View>(R.id.image_item_holder)!!.tag = item
                    viewHolder = tabletItemView
                } else {
                    val phoneItemView = inflater.inflate(R.layout.section_item_full_bleed_image, group, false) as ImageItemViewPhone
                    phoneItemView.setInverted(itemViewFlags.inverted)
                    // The phone image is full bleed only when both the item fits the area's width
                    // and height and the slot allows full bleed.
                    phoneItemView.setIsFullBleed(ImageItemViewPhone.canFullBleed(item, itemViewFlags.area.getWidth(isPortrait),
                            itemViewFlags.area.getHeight(isPortrait)) && fullBleedItem)
                    viewHolder = phoneItemView
                }
            } else if (item.isPost() || item.isPromotedAction()) {
                // On phones, a post in an area at most half the screen width uses the narrow
                // layout, even in numbered sections.
                if (FlipboardApplicationHelper.isPhone && itemViewFlags.area.getWidth(isPortrait) <= .5f) {
                    val narrowItemView = inflater.inflate(R.layout.section_item_narrow_post, group, false) as PostItemViewNarrow
                    narrowItemView.setItem(section, item)
                    viewHolder = narrowItemView
                } else if (section.getMeta().getNumbered()) {
                    val enumeratedItemView = inflater.inflate(R.layout.section_item_post_enumerated, group, false) as PostItemEnumeratedView
                    // The number shown is the item's position in the whole section, not its index
                    // on the page.
                    enumeratedItemView.setNumber(itemViewFlags.positionInSection)
                    viewHolder = enumeratedItemView
                    viewHolder.getView().tag = item
                } else {
                    val canFullBleedPost = fullBleedItem && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait),
                            itemViewFlags.area.getHeight(isPortrait))
                    if (FlipboardApplicationHelper.isPhone) {
                        val phoneItemView = PostItemPhone(inflater.context)

                        // At least 12 images with the post alone on the page makes it a gallery
                        // post. A gallery post never gets mustFullBleed.
                        val mustFillSection = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1

                        // The post may go full bleed only when its area starts at the top, spans
                        // the full width, and the page holds one item or three or more. For
                        // example, a two-item page always gives false here.
                        phoneItemView.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0f &&
                                itemViewFlags.area.getWidth(isPortrait) == 1f &&
                                (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))

                        if (!mustFillSection && canFullBleedPost) {
                            phoneItemView.setMustFullBleed(true)
                        }
                        phoneItemView.setIsGalleryPost(mustFillSection)

                        viewHolder = phoneItemView

                    } else {
                        val tabletItemView = PostItemTablet(inflater.context)
                        tabletItemView.setIsFullBleed(canFullBleedPost)

                        viewHolder = tabletItemView
                    }
                    viewHolder.getView().tag = item
                }

            } else if (item.isAlbum()) {
                if (item.getItems()?.isNotEmpty() != true) {
                    // No items to show in the album; a GenericSectionItemView is used instead.
                    viewHolder = null
                } else {
                    val albumItemView = inflater.inflate(R.layout.section_item_full_bleed_album, group, false) as AlbumItemView
                    albumItemView.findViewById<View>(R.id.image_item_holder)!!.tag = item
                    viewHolder = albumItemView
                }

            } else if (item.isAudio()) {
                // Wide areas get the landscape audio layout and others the square one. The
                // flipping UI follows the item's full-bleed decision.
                viewHolder = (if (isWide)
                    inflater.inflate(R.layout.section_item_full_bleed_audio, group, false) as AudioView
                else
                    inflater.inflate(R.layout.section_item_full_bleed_audio_square, group, false) as AudioView).apply {
                    this.setFlippingUI(fullBleedItem)
                    tag = item
                }

            } else if (item.isType("list")) {
                viewHolder = inflater.inflate(R.layout.section_item_list, group, false) as ListItemView

            } else if (item.isSection()) {
                viewHolder = (if (isWide)
                    inflater.inflate(R.layout.section_item_section_landscape, group, false) as SectionLinkItemView
                else
                    inflater.inflate(R.layout.section_item_section, group, false) as SectionLinkItemView).apply {
                    setIsFullBleed(fullBleedItem)
                    getView().tag = item
                }

            } else if (item.isSectionCover()) {
                val coverView = inflater.inflate(R.layout.section_item_section_cover, group, false) as SectionCover
                viewHolder = coverView
                coverView.getView().tag = item

            } else if (item.isActivityItem()) {
                // An activity item wraps the item it refers to, so refersTo must be non-null. Both
                // the wrapper and the child are tagged with the referred item, so clicks and
                // actions act on that item.
                viewHolder = (inflater.inflate(R.layout.section_item_activity, group, false) as ActivityItemView).apply {
                    itemViewFlags.hasOpaqueHeader = true
                    val childView = createViewHolder(inflater, this, section, containerGroup, item.refersTo!!, itemViewFlags, false, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, usageTracker)
                    setChildView(childView)

                    getView().tag = item.refersTo
                    val childItemView = childView.getView()
                    childItemView.tag = item.refersTo
                    childItemView.setOnLongClickListener(onLongClickListener)
                }
            } else if (item.isNativeAd()) {
                viewHolder = (inflater.inflate(R.layout.section_item_native_ad_view, group, false) as NativeAdItemView).apply {
                    itemViewFlags.hasOpaqueHeader = true
                    val childView = createViewHolder(inflater, this, section, containerGroup, item.refersTo!!, itemViewFlags, false, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, usageTracker)
                    val childItemView = childView.getView()
                    childItemView.setOnLongClickListener(onLongClickListener)

                    // When the referred item carries a Facebook native ad, the child gets no click
                    // listener or tag here, so its own click handling stays in place.
                    if (item.refersTo?.facebookNativeAd == null) {
                        childItemView.setOnClickListener(onClickListener)
                        childItemView.tag = item.refersTo
                        this.tag = item.refersTo
                    }

                    setChildView(childView)
                }
            } else if (item.isRateMe()) {
                viewHolder = inflater.inflate(R.layout.section_item_rate_me, group, false) as RateMeItemView

            } else if (item.isVideoAd()) {
                viewHolder = (inflater.inflate(R.layout.section_item_video_ad_layout, group, false) as VideoAdItemView).apply {
                    // On pages with more than one item, the video ad is blended into the page.
                    if (itemViewFlags.itemsOnPage > 1) {
                        // This is a multi-component Flipboard page.
                        setBlend(true)
                    }
                }

            }

            // Only holders chosen by a branch get a scrim, light on inverted pages and dark
            // otherwise. The generic fallback gets none.
            if (viewHolder != null) {
                if (itemViewFlags.inverted) {
                    viewHolder.getView().setBackgroundResource(R.drawable.scrim_light)
                } else {
                    viewHolder.getView().setBackgroundResource(R.drawable.scrim_dark)
                }
            } else {
                viewHolder = GenericSectionItemView(inflater.context, group)
            }
            return viewHolder
        }

        /**
         * Builds the page for one group and must run on the main thread, which is asserted.
         * Loading and no-content groups become a LoadingPage, a group with an ad asset becomes a
         * full-bleed SectionAdPage with one ad view, and any other group becomes a SectionPage
         * with one holder per item.
         */
        fun getPageForGroup(activity: FlipboardActivity, section: Section, group: Group, hiddenItemSet: Set<String>,
                                    onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener,
                                    onHorizontalPageChange: () -> Unit, usageTracker: SectionViewUsageTracker?, navFrom: String): SectionPage {

            FlipboardUtil.assertOnMainThread("SectionViewAdapter.getPageForGroup")
            val page: SectionPage
            if (group.type == Group.Type.NO_CONTENT) {
                val loadingPage = LoadingPage(activity, section, navFrom)
                loadingPage.showNoContent()
                page = loadingPage
            } else if (group.type == Group.Type.LOADING) {
                page = LoadingPage(activity, section, navFrom)
            } else if (group.adAsset != null) {
                val adPage = SectionAdPage(activity, group, section, navFrom, group.adAsset!!.ad)
                val adItemView = View.inflate(activity, R.layout.section_item_webview_box, null) as AdItemView
                adItemView.setAdItem(section, group.adAsset!!, "layout")
                adItemView.setVideoInfo(adPage.getAd())
                adPage.addItemViewHolder(adItemView)
                adPage.fullBleed = true
                page = adPage
            } else {
                page = SectionPage(activity, group, section, usageTracker, navFrom)
                var allowGallery = false

                // The first type that every item shares marks the page kind. Only an all-image
                // page on a tablet allows the gallery header style.
                if (group.allItemsOfType("image")) {
                    page.imagePage = true
                    allowGallery = FlipboardApplicationHelper.isTablet
                } else if (group.allItemsOfType("video")) {
                    page.videoPage = true
                } else if (group.allItemsOfType("section")) {
                    page.sectionTilePage = true
                } else if (group.allItemsOfType("audio")) {
                    page.audioPage = true
                }
                // The header style decides whether item views are inverted; the result is passed
                // into every item's flags below.
                val inverted = page.setHeaderBackgroundStyle(allowGallery)

                val isPortrait = FlipboardApplicationHelper.appResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

                // Auto play is granted to the first playable video only. For example, with items
                // [post, video, video] only index 1 may auto play.
                var allowAutoPlay = true
                for (index in 0 until group.items.size) {
                    val unknownItem = group.items[index]
                    val item: FeedItem
                    var type: String? = unknownItem.type
                    // Types are matched in lower case. An unsupported item is replaced by the
                    // first item that refers to it, if there is one, and is treated as a status.
                    if (type != null && ItemUtil.supportedTypes.contains(type.toLowerCase())) {
                        item = unknownItem
                    } else {
                        FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "unknown_item_in_group")
                        Log.main.info("Not sure what kind of item %s is!", unknownItem)
                        item = unknownItem.referredByItems?.firstOrNull() ?: unknownItem
                        type = "status"
                    }

                    // The template must have at least as many areas for this orientation as the
                    // group has items, since areas are read by item index.
                    val area = group.template.getAreas(isPortrait)[index]

                    var fullBleed = if (isPortrait) area.getFullBleedPortrait() else area.getFullBleedLandscape()
                    val hasFranchise = group.franchiseMeta != null
                    val isPhoneToc = if (section.isTocSection()) FlipboardApplicationHelper.isPhone else false
                    val isTopicSection = section.isTopic()
                    // This page-level full-bleed flag drops out for franchise groups, where the
                    // item-level flag instead drops out for opaque headers.
                    fullBleed = fullBleed && !hasFranchise && !isPhoneToc && !isTopicSection

                    val hasExcerpt = !item.getStrippedExcerptText().isNullOrEmpty()
                    val hasTitle = !item.title.isNullOrEmpty()

                    val inflater = LayoutInflater.from(activity)
                    var viewHolder: SectionViewHolder? = null
                    // Pagebox views come from the group's pagebox hints. A hint type not listed
                    // here leaves viewHolder null, so nothing is added for that item.
                    if (type == "pagebox") {
                        val pageboxHints = group.pagebox.getPageboxHints()
                        val isPhone = FlipboardApplicationHelper.isPhone

                        when (pageboxHints.type) {
                            "pageboxSuggestedFollows", "recommendedMagmakers" ->
                                viewHolder = View.inflate(activity, R.layout.section_item_suggest_follow_bubbles, null) as GenericSuggestedFollowItemView
                            "pageboxCarousel" -> {
                                val carousel = View.inflate(activity, R.layout.section_paginated_carousel, null) as PageboxPaginatedCarousel
                                page.fullBleed = true
                                carousel.setItem(section, null)
                                viewHolder = carousel
                            }
                            "pageboxGrid" -> viewHolder = View.inflate(activity, R.layout.section_item_pagebox_grid, null) as PageboxGrid
                            "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService",
                            "pageboxCompleteProfile" ->
                                viewHolder = EducationModuleView(activity)
                            "pageboxList" -> {
                                if (isPhone) {
                                    viewHolder = View.inflate(activity, R.layout.section_item_suggest_follow_bubbles, null) as GenericSuggestedFollowItemView
                                } else {
                                    viewHolder = View.inflate(activity, R.layout.section_item_pagebox_list, null) as PageboxList
                                }
                                // The list pagebox uses the follow bubbles layout and full bleed
                                // on phones, and the list layout without full bleed elsewhere.
                                page.fullBleed = isPhone
                            }
                        }
                    } else {
                        // Example: a group starting at section position 10 gives its third item
                        // (index 2) position 12. Numbered sections display this value.
                        val positionInSection = group.position + index
                        // A franchise header or a sticky group forces an opaque header on every
                        // item of the page.
                        val forcedOpaque = hasFranchise || group.sticky
                        val flags = ItemViewFlags(area, inverted, forcedOpaque,
                                positionInSection, group.template.getNumberOfItems(), index)

                        // Only the first playable video of the page may auto play
                        val autoPlay = item.isVideo() && item.getH264URL() != null && allowAutoPlay
                        allowAutoPlay = if (autoPlay) false else allowAutoPlay

                        viewHolder = createViewHolder(inflater, page, section, group, item, flags, autoPlay,
                                hiddenItemSet.contains(item.id), onClickListener, onLongClickListener,
                                onHorizontalPageChange, false, usageTracker)

                        val isPhone = FlipboardApplicationHelper.isPhone
                        // page.fullBleed is shared by the whole page and each item may set it, so
                        // a later item can override an earlier item's choice. An item with a
                        // caption always clears it.
                        if (item.getCaptionItem() != null) {
                            page.fullBleed = false
                        } else if ("image" == type || "post" == type && !hasExcerpt && !hasTitle && item.getAvailableImage() != null || "video" == type) {
                            if (!FlipboardApplicationHelper.isTablet && ImageItemViewPhone.canFullBleed(item, area.getWidth(isPortrait),
                                            area.getHeight(isPortrait)) && fullBleed) {
                                page.fullBleed = true
                            }
                        } else if ("post" == type || "promotedAction" == type) {
                            if (!section.getMeta().getNumbered()) {
                                // Unlike the item view, the poster test counts the template's
                                // areas rather than the items on the page.
                                val posterPost = item.getImageCount() >= 12 && group.template.getAreas().size == 1
                                val hasCaption = item.getCaptionItem() != null
                                if (!posterPost && fullBleed
                                        && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait))
                                        && !hasCaption) {
                                    page.fullBleed = true
                                }
                            }

                        } else if (item.isAlbum()) {
                            val items = item.getItems()
                            if (items != null && items.isNotEmpty()) {
                                if (index == 0 && group.items.size == 1) {
                                    // The only item on the singleItemGroup is the album. Make the album full margin.
                                    page.fullMargin = true
                                }
                            }

                        } else if (type == "audio") {
                            if (!FlipboardApplicationHelper.isTablet && fullBleed) {
                                page.fullBleed = true
                            }

                        } else if (type == "section") {
                            page.fullBleed = fullBleed && isPhone

                        } else if (type == "sectionCover") {
                            // A section cover switches the header to its background style, takes
                            // the area's full-bleed value and hides the header title.
                            page.setHeaderBackgroundStyle(true)
                            page.fullBleed = fullBleed
                            page.hideHeaderTitle()

                        } else if (item.isVideoAd()) {
                            if (group.template.getNumberOfItems() == 1) {
                                // The page background takes the ad's color only when the template
                                // holds a single item.
                                page.setHeaderBackground(ColorFilterUtil.parseColor(item.getBackgroundColor()))
                            }
                            if (item.getVAST() != null && flags.itemsOnPage == 1) {
                                page.fullBleed = true
                            }
                        } else if (item.isStoryBoard()) {
                            page.alwaysHideSeparator = true
                        }
                    }
                    if (viewHolder != null) {
                        // An unsupported item is replaced after its view was built. Listeners are
                        // attached only to the replacement.
                        if (Section.isItemUnsupported(item)) {
                            viewHolder = GenericSectionItemView(activity, page)
                        }
                        viewHolder.getView().setOnClickListener(onClickListener)
                        // Section covers keep their own long click handling
                        if (!(viewHolder is SectionCover)) {
                            viewHolder.getView().setOnLongClickListener(onLongClickListener)
                        }

                        val itemView = viewHolder.getView()
                        // The clicked item is read from the view's tag at click time, so by then
                        // the tag must hold a FeedItem.
                        viewHolder.setActionClickListener(0, object : View.OnClickListener {
                            override fun onClick(view: View) {
                                val clickedItem = itemView.getTag() as FeedItem
                                SocialHelper.handleItemClick(activity, itemView, section, clickedItem, "layout")
                            }
                        })

                        // Holders are added in item order, matching the template areas they were
                        // sized for.
                        page.addItemViewHolder(viewHolder)
                    }
                }
            }

            return page
        }
    }
}
