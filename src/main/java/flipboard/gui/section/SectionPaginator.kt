/*
 * Turns a section's feed items into an ordered list of page groups and keeps that list current as
 * the section fetches more. Section item events (fetch triggered, fetch started, new item, fetch
 * ended) append items to ungroupedItems, and paginate() hands them to Grouper in order, moving
 * them into groups until a lookahead limit is reached. Each assignment to groups rebuilds the set
 * of grouped items and reports the list to notifyChanged on the main thread. Ads from FLAdManager
 * arrive through onAdEvent: native ads wait in pendingAd until enough items come before them and
 * are then spliced into ungroupedItems, while full-page ads are inserted straight into groups at
 * their page. restoreState must be called to start the event subscription, and nothing is laid out
 * until viewWidth and viewHeight are both positive.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import com.google.firebase.crash.FirebaseCrash
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.io.SectionDataCache
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.OneByOne
import flipboard.util.FlipboardUtil
import flipboard.util.bindTo
import flipboard.util.reportError
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import kotlin.reflect.KProperty

/**
 * notifyChanged receives the group list on the main thread, and getActivity may return null, in
 * which case restoreState does nothing.
 */
class SectionPaginator(internal val section: Section,
                       private val notifyChanged: (List<Group>) -> Unit,
                       private val hideSectionCovers: Boolean,
                       private val getActivity: () -> FlipboardActivity?) {

    /**
     * Compared with groups.size to decide how far ahead paginate lays out, when maybeFetchMore
     * fetches, where insertPendingAd starts counting items, and which page a full-page ad is
     * placed on.
     */
    internal var pageIndex = 0 // Indicates where we've rendered to up to now.
    /**
     * Set by restoreState and bound to the activity, so it ends with the activity.
     */
    internal var subscription: Subscription? = null

    /**
     * paginate lays nothing out while either size is zero; the ad manager also reads both when it
     * asks for the page size.
     */
    internal var viewWidth: Int = 0
    internal var viewHeight: Int = 0

    /**
     * When non-null it is put first in every group list that restoreState or a fetch reset builds.
     */
    internal var headerGroup: Group? = null
    /**
     * The native ad waiting to be placed; only one is held, and a second one replaces it after a
     * warning is reported.
     */
    private var pendingAd: Ad? = null
    /**
     * Items waiting to be laid out, in order. The setter drops repeats and any non-ad item already
     * in a group. For example, setting [a, b, a, c] where c is already grouped gives one duplicate
     * and stores [a, b]; if c carried a flintAd it would be kept as [a, b, c].
     */
    var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            // remove any duplicate items and log so we can figure out if this happens, and where
            val distinctItems = value.distinct()
            val dupeCount = value.size - distinctItems.size
            if (dupeCount > 0) {
                reportError(IllegalStateException("Duplicate ungrouped items in paginator"),
                        FlipboardUtil.ErrorSeverity.WARNING,
                        "There were $dupeCount duplicate items. Section is ${section.meta.remoteid}")
            }

            // remove items we've already seen and log so we know if that's happening much
            val (dupes, newItems) = distinctItems.partition({ item ->
                // it's OK to get the same ad back multiple times
                item.flintAd == null && groupedItems.contains(item)
            })
            if (dupes.isNotEmpty()) {
                // Each repeated item is logged in full, along with its ad if it has one, before
                // the warning is reported.
                dupes.forEach { item ->
                    FirebaseCrash.log("Duplicate item: ${JsonSerializationWrapper.toJson(item)}")
                    item.flintAd?.let{
                        FirebaseCrash.log("Ad for dupe: $it")
                    }

                }
                reportError(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        FlipboardUtil.ErrorSeverity.WARNING,
                        "There were ${dupes.size} duplicate items. Section is ${section.meta.remoteid}")

            }
            // Only items that are neither repeated nor already grouped are stored.
            field = newItems
        }
    /**
     * Every item in any group, rebuilt by the groups setter; the ungroupedItems setter uses it to
     * filter out items already laid out.
     */
    private var groupedItems: Set<FeedItem> = emptySet()

    private val placeholderGroup = Grouper.loadingGroup
    private val fallbackGroup = Grouper.noContentGroup

    /**
     * Every change goes through this setter, so the grouped-item set and the listener never fall
     * behind the stored list.
     */
    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            // Rebuilt before the field is stored, so a later ungroupedItems assignment filters
            // against the new groups.
            groupedItems = value.flatMap { it.items }.toSet()
            field = value
            FlipboardManager.runOnMainThread {
                // Reads groups when the posted block runs, so if the list changed again before
                // then, the listener gets the newer list.
                notifyChanged(groups)
            }
        }

    /**
     * Setting this to true calls initAds, which requests ads only if adsNeedInit is also true;
     * while it is false, paginate stops once regular groups exist.
     */
    var entered by AdBoolean(false)

    /**
     * Setting this back to true calls initAds at once. If the paginator has already been entered,
     * ads are requested right away and the flag drops back to false.
     */
    private var adsNeedInit by AdBoolean(true)

    /**
     * The page size is read from viewWidth and viewHeight each time the manager asks for it, and
     * every manager message is passed to onAdEvent.
     */
    internal val adManager: FLAdManager = FLAdManager.createForSection(section.meta.remoteid, FLAdManager.PageDimensionRetriever{ Point(viewWidth, viewHeight) }).apply {
        addObserver(object : Observer<FLAdManager, FLAdManager.Message, Ad> {
            override fun notify(source: FLAdManager, message: FLAdManager.Message, ad: Ad) {
                onAdEvent(message, ad)
            }
        })
    }

    /**
     * Rebuilds groups from the bundle if one is given, otherwise shows the header and the
     * placeholder, then subscribes to section events.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        val activity = getActivity() ?: return
        val groups = if (savedInstanceState != null) {
            section.prepareForRestore()
            savedInstanceState.getParcelableArrayList<Group>("grouped_items")
        } else null

        if (groups != null) {
            // Only regular groups were saved, so the header is added back in front of them.
            this.groups = listOfNotNull(headerGroup) + groups
            // Non-null here, because groups could only have come from the saved bundle.
            savedInstanceState!!.getStringArrayList("ungrouped_item_ids")?.let {
                val items = mutableListOf<FeedItem>()
                for (id in it) {
                    // Ids the section no longer holds are skipped.
                    section.findItemById(id)?.let {
                        items.add(it)
                    }
                }
                // Goes through the setter, so any restored item that is already inside a restored
                // group is dropped.
                ungroupedItems = items
            }
        } else {
            this.groups = listOfNotNull(headerGroup, placeholderGroup)
        }

        // Requests ads right away if the paginator has already been entered.
        adsNeedInit = true

        var sectionItems = section.itemEventBus.events()

        // Without saved state and with no fetch running, we're going to try the cached items
        if (savedInstanceState == null && !section.fetching.get()) {
            if (log.enabled) {
                log.info("Trying to use cached items")
            }
            // Paginate the existing items, which should contain the cached items loaded
            // before the activity started, before subscribing to the section items.
            val combinedSectionItems = Observable
                    .just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_STARTED, null, false))
                    .concatWith(section.observeItems()
                            .doOnNext {
                                // An empty item list marks the section as empty before any event
                                // is produced.
                                if (it.isEmpty()) {
                                    Section.markItemsEmpty(section, true)
                                }
                            }
                            .flatMap(OneByOne())
                            .map(existingItemsFunc))
                    .concatWith(Observable.just(Section.SectionItemEvent(Section.SectionItemMessage.FETCH_ENDED, null, false)))

            // Live events are subscribed only after the cached replay completes; ignoreElements
            // keeps only that completion. Each call to observeSectionEvents gets its own
            // seenFetch, so the replay's synthetic FETCH_STARTED does not count for the live
            // stream.
            sectionItems = sectionItems.delaySubscription(observeSectionEvents(combinedSectionItems).ignoreElements())
        } else {
            if (log.enabled) {
                log.info("Not using cached items")
            }
        }

        // Built from the live bus, with or without the cached replay in front of it.
        subscription = observeSectionEvents(sectionItems)
                .bindTo(activity)
                .subscribe()
    }

    /**
     * A getter, so each access returns a new handler with its own seenFetch flag.
     */
    private val observeSectionEvents: (Observable<Section.SectionItemEvent>) -> Observable<Section.SectionItemEvent>
        get() {
            // NEW_ITEM events are ignored until this stream has shown a FETCH_STARTED; a
            // FETCH_ENDED with none before it lays out all of the section's items at once.
            var seenFetch = false
            return { observable ->
                observable.doOnNext({ (message, item, isAllContent) ->
                    if (log.enabled) {
                        log.info("Got event of type $message for ${section.logName()}")
                    }
                    when (message) {
                        Section.SectionItemMessage.FETCH_TRIGGERED -> {
                            if (log.enabled) {
                                log.info("Got fetch triggered")
                            }
                            // A triggered fetch only shows the placeholder; the existing layout
                            // stays.
                            addPlaceholderGroup()
                        }

                        Section.SectionItemMessage.FETCH_STARTED -> {
                            if (log.enabled) {
                                log.info("Seen a fetch started")
                            }
                            seenFetch = true
                            // A fetch that is not all content replaces everything, so the items
                            // and groups are reset and ads are requested again. An all-content
                            // fetch keeps the current layout and just shows the placeholder.
                            if (!isAllContent) {
                                ungroupedItems = emptyList()
                                this.groups = listOfNotNull(headerGroup, placeholderGroup)
                                adsNeedInit = true
                            } else {
                                addPlaceholderGroup()
                            }
                        }

                        Section.SectionItemMessage.NEW_ITEM -> {
                            // Items the manager has already seen are skipped, and so is a null
                            // item.
                            if (seenFetch && !FlipboardManager.instance.hasSeen(item)) {
                                item?.let { addUngroupedItem(it) }
                            }
                        }

                        Section.SectionItemMessage.FETCH_ENDED -> {
                            // Registers every section item, each item's refersTo, and each item's
                            // children with the manager.
                            publishItems(section.items)
                            // A stream that never saw FETCH_STARTED (the live stream after a
                            // replay, for example) lays out section.items directly with the usual
                            // lookahead.
                            if (!seenFetch) {
                                if (!isAllContent) {
                                    this.groups = listOfNotNull(headerGroup, placeholderGroup)
                                    adsNeedInit = true
                                }
                                this.ungroupedItems = section.items
                                if (log.enabled) {
                                    log.info("Paginating at the end, because we missed the fetch_started")
                                }
                                // Lookahead is 5 on tablets and 3 on phones.
                                paginate(if (FlipboardApplicationHelper.isTablet) 5 else 3)
                            }
                            // At the end, a lookahead of 1 lays out the remaining items, which
                            // could never fill a larger lookahead, and the placeholder is removed;
                            // otherwise more items may be fetched.
                            if (section.isAtEnd()) {
                                paginate(1)
                                if (this.groups.contains(placeholderGroup)) {
                                    this.groups -= placeholderGroup
                                }
                            } else {
                                maybeFetchMore(pageIndex)
                            }
                            getActivity()?.let { activity ->
                                section.items.firstOrNull()?.let { item ->
                                    if (item.preselected) {
                                        handleItemClick(item, section, groups, adManager.getAdInfo(), activity, true, null)
                                        // If a section only has one item and we've already gotten to the end of this section,
                                        // then leave the section once that item is opened
                                        if (section.items.size == 1 && section.isAtEnd()) {
                                            AndroidUtil.post(Runnable { activity.finish() })
                                        }
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                })
            }
        }

    /**
     * Unsupported items are dropped, and so are section covers when covers are hidden. After the
     * append, a pending ad may now have enough items before it, so it is tried before paginating,
     * and a full-page ad is tried after.
     */
    @Synchronized
    private fun addUngroupedItem(item: FeedItem) {
        if (ItemUtil.isSupported(item)
                && !(hideSectionCovers && item.isSectionCover)) {
            ungroupedItems += item
            insertPendingAd()
            paginate(if (FlipboardApplicationHelper.isTablet) 5 else 3)
            placeFullPageAd()
        }
    }

    fun hasRegularGroups() =
            groups.filter { it.type == Group.Type.REGULAR }.isNotEmpty()

    /**
     * Takes the first ungrouped item on each pass. For example, with a phone lookahead of 3, after
     * entering and with regular groups already present, 2 waiting items stop the loop and 3 keep
     * it going. With pageIndex 2 and 6 groups, 6 − 2 = 4 > 3 also stops it.
     */
    @Synchronized
    internal fun paginate(pageLookahead: Int) {
        val stopPaginating: () -> Boolean = {
            // No ungrouped items.
            ungroupedItems.isEmpty()
                    // Already have regular groups, and not enough ungrouped items or not entered.
                    || hasRegularGroups() && (ungroupedItems.size < pageLookahead || !entered)
                    // Reached the already allocated number of pages.
                    || groups.size - pageIndex > 3
        }
        while (!stopPaginating() && viewWidth > 0 && viewHeight > 0) {
            val firstUngrouped = ungroupedItems.first()
            var outsideCarouselGroup: Group? = null
            val flintAd = firstUngrouped.flintAd
            val companionAds = flintAd?.companion_ads?.firstOrNull()
            // A companion ad shown outside the carousel becomes its own group: it is added before
            // the item's groups when its index says so, otherwise after them at the end of this
            // pass.
            if (flintAd != null && companionAds != null && companionAds.isOutsideCarousel()) {
                val ad = companionAds.companion_ad
                if (ad != null) {
                    outsideCarouselGroup = Grouper.createAdGroup(section, FLAdManager.AdAsset(ad, flintAd.getBestAssetToDisplay(viewWidth, viewHeight, false)))
                    if (companionAds.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM) {
                        groups += outsideCarouselGroup
                        outsideCarouselGroup = null
                    }
                }
            }
            // A storyboard becomes a single regular group with the default template, and other
            // group items become franchise groups. The placeholder is removed whenever a group is
            // added.
            if (firstUngrouped.isGroup) {
                if (firstUngrouped.isStoryBoard) {
                    val storyGroup = Group(section, Grouper.defaultTemplate, firstUngrouped, Group.Type.REGULAR)
                    groups = groups + storyGroup - placeholderGroup
                } else {
                    groups = groups + Grouper.createFranchiseGroups(section, firstUngrouped, groups, viewWidth, viewHeight) -
                            placeholderGroup
                }
                // the group item is laid out now; the setter also drops the items that are grouped now
                ungroupedItems = ungroupedItems - firstUngrouped
            } else {
                // Only the placeholder and the fallback group are excluded, so the first layout is
                // the one made while the list holds nothing else, header included.
                val regularGroups = groups.filter { it != placeholderGroup && it != fallbackGroup }
                val firstGroup = regularGroups.isEmpty()
                val autoLeadSection = section.isAutoLeadSection() && firstGroup
                val tallFirstGroup = section.hasTallFirstGroup() && firstGroup
                // The first group of an auto-lead or tall-first-group section gets less height.
                // For example, a 1800px view with a 600px dimension leaves 1200px.
                val maxHeight = when {
                    autoLeadSection -> viewHeight - FlipboardApplicationHelper.appResources.getDimensionPixelSize(R.dimen.auto_lead_section_group_half_cover_height)
                    tallFirstGroup -> viewHeight - FlipboardApplicationHelper.appResources.getDimensionPixelSize(R.dimen.tall_first_group_margin_top)
                    else -> viewHeight
                }
                // Grouper returns the new group, or null, together with the items it used.
                val (newGroup, groupedItems) = Grouper.getGroup(section,
                        ungroupedItems,
                        groups,
                        ArrayList<SidebarGroup>(),
                        viewWidth,
                        maxHeight,
                        false)
                if (newGroup != null) {
                    groups = groups + newGroup - placeholderGroup
                }

                // The used items are removed even if no group came back.
                ungroupedItems = ungroupedItems - groupedItems
            }
            outsideCarouselGroup?.let { groups += it }
        }

        // Once the section is at its end and holds nothing but section covers, the fallback group
        // is moved to the end, and subtracting it first keeps exactly one copy.
        if (section.isAtEnd()) {
            val nonCoverItems = section.items.filter { !it.isSectionCover }
            if (nonCoverItems.isEmpty()) {
                if (groups.last() != fallbackGroup) {
                    groups = groups - fallbackGroup + fallbackGroup
                }
            }
        }
    }

    /**
     * Appends the placeholder at the end and returns whether it was added.
     */
    fun addPlaceholderGroup(): Boolean {
        val notAlreadyContainsPlaceholderGroup = !groups.contains(placeholderGroup)
        if (notAlreadyContainsPlaceholderGroup) {
            groups += placeholderGroup
            return true
        }
        return false
    }

    /**
     * Fetches only when fewer than 10 items are waiting and fewer than 5 groups lie at or past
     * pageIndex. For example, 8 groups with pageIndex 4 gives 4, so a fetch is made.
     */
    internal fun maybeFetchMore(pageIndex: Int = this.pageIndex) {
        if (ungroupedItems.size < 10 && groups.size - pageIndex < 5 && section.canFetchMore() && !section.isAtEnd()) {
            if (log.enabled) {
                log.info("Fetching more")
            }
            Section.fetchMore(section, false)
            // The placeholder is shown only if the fetch actually started.
            if (section.fetching.get()) {
                addPlaceholderGroup()
            }
        }
    }

    // ------- ad shit

    @Synchronized
    fun onAdEvent(message: FLAdManager.Message, ad: Ad) {
        if (log.enabled) {
            log.info("Got $message with $ad")
        }
        if (message == FLAdManager.Message.AD_RECEIVED) {
            FlipboardManager.runOnMainThread{
                synchronized(this) {
                    if (!ad.isNative) {
                        if (log.enabled) {
                            log.info("It's full page!")
                        }
                        FLAdManager.log.debug("full page ad received with offset %s", ad.min_pages_before_shown)
                        placeFullPageAd()
                    } else {
                        if (log.enabled) {
                            log.info("It's native!")
                        }
                        // throw away ads whose item has already been shown
                        val alreadyGroupedAd = FlipboardManager.instance.hasSeen(ad.item)
                        // An ad whose item the manager has already seen is dropped.
                        if (!alreadyGroupedAd) {
                            if (pendingAd != null) {
                                reportError(
                                        IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                        FlipboardUtil.ErrorSeverity.WARNING,
                                        StringBuilder("Existing ad is:\n ")
                                                .append(JsonSerializationWrapper.toJson(pendingAd) + "\n\n")
                                                .append("New ad is:\n")
                                                .append(JsonSerializationWrapper.toJson(ad) + "\n\n")
                                                .append("Same: ${pendingAd === ad}")
                                                .toString()
                                )
                            }
                            pendingAd = ad
                            insertPendingAd()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    internal fun insertPendingAd() {
        val ad = this.pendingAd
        if (ad != null) {
            var groupsBeforeAd = 0
            var i = pageIndex + 1
            groupsBeforeAd += adManager.getItemsSinceLastAd()
            while (groupsBeforeAd < ad.min_items_before_shown && i < groups.size) {
                groupsBeforeAd += groups[i].items.size
                i++
            }
            if (log.enabled) {
                log.info(" it wants to go ${ad.min_items_before_shown} items away from the last ad. " +
                        "We're on page $pageIndex, and we've paginated $groupsBeforeAd items since last ad")
            }
            // Not enough items before the ad yet, so it stays pending until addUngroupedItem calls
            // again.
            if (groupsBeforeAd + ungroupedItems.size < ad.min_items_before_shown) {
                if (log.enabled) {
                    log.info("Couldn't insert because there weren't enough non-ads yet :(")
                }
                return
            }
            var primaryItems: List<FeedItem>
            // The section gets a native ad's referred item, a group ad's children, or otherwise
            // the ad item itself.
            if (ad.item.isNativeAd) {
                primaryItems = listOf(ad.item.refersTo)
            } else if (ad.item.isGroup) {
                primaryItems = ad.item.items ?: emptyList()
            } else {
                primaryItems = listOf(ad.item)
            }
            section.addAdItems(primaryItems)
            // Cleared before the insert, so each ad is inserted only once.
            pendingAd = null
            // Clamped at 0 when the items already counted are more than the minimum.
            val pos = Math.max(ad.min_items_before_shown - groupsBeforeAd, 0)
            if (log.enabled) {
                log.info("Inserting ${ad.item.title} (${ad.item.id}) into ungrouped items at $pos.")
            }
            val mutable = ungroupedItems.toMutableList()
            mutable.add(pos, ad.item)
            this.ungroupedItems = mutable
        }
    }

    @Synchronized
    internal fun placeFullPageAd() {
        // An ad that comes before the page at pageIndex is laid out waits for the next item.
        if (adManager.hasFullPageAd() && pageIndex < groups.size) {
            if (log.enabled) {
                log.info("Placing full page ad")
            }
            val ad = adManager.getFullPageAdAsset(pageIndex, groups[pageIndex].franchiseMeta, null)
            // An ad page past the end waits until it is laid out. A page equal to groups.size
            // appends the ad group.
            if (ad == null || ad.asset == null || groups.size < ad.ad.page) {
                if (log.enabled) {
                    log.info("Ad was invalid :(")
                }
                if (ad?.asset != null) {
                    // An ad with an asset but a page not yet laid out is kept by the manager for a
                    // later call.
                    adManager.keepFullPageAd(ad.ad)
                }
                return
            }
            if (log.enabled) {
                log.info("Adding the group on ${ad.ad.page}, current page is $pageIndex")
            }

            var group = Grouper.createAdGroup(section, ad)
            val groups = this.groups.toMutableList()
            // For example, with 4 groups, page 2 goes in front of the current third group and
            // shifts the rest, page 4 appends, and page 6 waits.
            groups.add(ad.ad.page, group)
            this.groups = groups
            // the ad's item is the section's, as a native ad's is, so its player finds it
            ad.ad.item?.let { section.addAdItems(listOf(it)) }
        }
    }

    /**
     * Marks the section as no longer new and saves it to the cache before building the bundle.
     */
    fun saveState(): Bundle {
        section.isNew = false // no longer treat this section as new
        SectionDataCache.save(this.section, false)

        return Bundle().apply {
            // Only regular groups are saved; restoreState adds the header back.
            putParcelableArrayList("grouped_items", ArrayList(groups.filter({ it.type == Group.Type.REGULAR })))
            // Saved as ids and looked up again in the section on restore.
            putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map({ it.id })))
        }
    }

    /**
     * Inner so that setting a value can call the paginator's initAds; only a true value triggers
     * that call.
     */
    inner class AdBoolean(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (newValue) {
                initAds()
            }
        }
    }

    /**
     * Requests ads only when the paginator has been entered and needs ads, then clears the flag,
     * so there is one request per reset.
     */
    private fun initAds() {
        if (entered && adsNeedInit) {
            adManager.requestAds(0, 0, null)
            adsNeedInit = false
        }
    }

    companion object {
        @JvmStatic
        private val existingItemsFunc = Func1<FeedItem, Section.SectionItemEvent> {
            Section.SectionItemEvent(Section.SectionItemMessage.NEW_ITEM, it, false)
        }

        @JvmStatic
        private fun publishItems(items: List<FeedItem>) {
            val aggregateContentItems = items + items.mapNotNull { it.refersTo }
            val allItems = aggregateContentItems + items.flatMap { it.items ?: emptyList() }
            FlipboardManager.registerItems(allItems.map { it.primaryItem })
        }
    }
}
