package flipboard.service;

import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import flipboard.io.SectionDataCache;
import flipboard.model.Commentary;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.FeedItem;
import flipboard.model.Invite;
import flipboard.model.SectionListItem;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.RxBus;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * A feed section (topic, magazine, profile, board, cover stories...): its meta from the server,
 * its items and paging state. A fetch announces itself on {@link #itemEventBus} as FETCH_STARTED,
 * one NEW_ITEM per item and FETCH_ENDED, then tells the observers END_UPDATE.
 */
public class Section {

    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";
    public static final String DEFAULT_TYPE = "feed";
    public static final String PROMINENCE_STYLE_LOW = "low";
    public static final String PROMINENCE_STYLE_HIGH = "high";
    /** A section not fetched for this long is refreshed when shown. */
    static final long STALE_MS = 30 * 60 * 1000;

    public enum Message {
        BEGIN_UPDATE, END_UPDATE, EXCEPTION;

        public boolean isEndMessage() {
            return this == END_UPDATE || this == EXCEPTION;
        }
    }

    public enum SectionItemMessage { FETCH_TRIGGERED, FETCH_STARTED, NEW_ITEM, FETCH_ENDED, EXCEPTION }

    public enum MagazineVisibility {
        privateMagazine("private"), publicMagazine("public");

        public final String key;

        MagazineVisibility(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** One step of a fetch; {@code isAllContent} marks items added after those already shown. */
    public static class SectionItemEvent {
        public final SectionItemMessage message;
        public final FeedItem item;
        public final boolean isAllContent;

        public SectionItemEvent(SectionItemMessage message, FeedItem item, boolean isAllContent) {
            this.message = message;
            this.item = item;
            this.isAllContent = isAllContent;
        }

        public SectionItemMessage component1() {
            return message;
        }

        public FeedItem component2() {
            return item;
        }

        public boolean component3() {
            return isAllContent;
        }
    }

    /** A change of the section the screen shows must react to. */
    public static class SectionChanged {
        public static class InviteToContribute extends SectionChanged {
            public final Invite invite;

            public InviteToContribute(Invite invite) {
                this.invite = invite;
            }
        }
    }

    /** Which services the user may hold an account with. */
    public static class AccountServices {
        public boolean isAccountService(String service) {
            return service != null && ServicesManager.getServicesById().containsKey(service);
        }
    }

    private static final AccountServices accountServices = new AccountServices();

    public TocSection meta;
    public final RxBus<SectionItemEvent> itemEventBus = new RxBus<>();
    public final PublishSubject<SectionChanged> sectionChangedSubject = PublishSubject.create();
    public final AtomicBoolean fetching = new AtomicBoolean();
    public final AtomicBoolean needsLoadTimeLogging = new AtomicBoolean(true);
    public long loadStartTime = SystemClock.elapsedRealtime();
    public long lastFetchTime;
    public boolean isNew = true;
    public boolean justCreated;
    public List<Commentary> contributors;
    /** The pageboxes of the last fetch. */
    public List<SidebarGroup> sidebarGroups;
    public String flintAdId;
    public Object flintAdUsage;
    public String parentSectionId;
    public String referringSectionId;
    public String adType;
    public String itemDensityOverride;
    /** The invite to contribute a link opened this section with; posted once its page names the magazine. */
    public Invite pendingInvite;

    private final List<FeedItem> items = new CopyOnWriteArrayList<>();
    private final List<Observer<Section, Message, Object>> observers = new CopyOnWriteArrayList<>();
    private String pageKey;
    private boolean atEnd;
    private boolean dirty;
    private boolean itemsEmpty;
    private boolean cacheChecked;

    public Section(TocSection meta) {
        this.meta = meta;
    }

    public Section(String remoteid, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        TocSection meta = new TocSection();
        meta.remoteid = remoteid;
        meta.feedType = feedType;
        meta.title = title;
        meta.service = service;
        meta.imageUrl = imageUrl;
        meta._private = isPrivate;
        this.meta = meta;
    }

    // ---------------------------------------------------------------- statics

    public static AccountServices getServiceManager() {
        return accountServices;
    }

    /** Fetches the section from the top. */
    public static void refresh(Section section, boolean userInitiated) {
        section.fetch(true);
    }

    /** Fetches the next page, unless the section is at its end or fetching. */
    public static void fetchMore(Section section, boolean userInitiated) {
        if (section.canFetchMore()) {
            section.fetch(false);
        }
    }

    public static void markItemsEmpty(Section section, boolean empty) {
        section.itemsEmpty = empty;
    }

    /** A dirty section is refreshed the next time it is shown. */
    public static void setDirty(Section section, boolean dirty) {
        section.dirty = dirty;
    }

    /** The section a content-guide entry stands for. */
    public static Section fromConfig(ConfigSection config) {
        Section section = new Section(String.valueOf(config.remoteid), DEFAULT_TYPE, config.title, config.service, null, false);
        section.meta.description = config.description;
        return section;
    }

    /** The section a content-drawer row stands for. */
    public static Section fromListItem(ContentDrawerListItem listItem) {
        if (listItem instanceof ConfigSection) {
            return fromConfig((ConfigSection) listItem);
        }
        SectionListItem item = (SectionListItem) listItem;
        return new Section(String.valueOf(item.remoteid), item.type, item.title, item.service, item.imageURL, false);
    }

    public static boolean isItemUnsupported(FeedItem item) {
        return !ItemUtil.isSupported(item);
    }

    // ---------------------------------------------------------------- meta

    public TocSection getMeta() {
        return meta;
    }

    void setMeta(TocSection meta) {
        this.meta = meta;
    }

    public String getTitle() {
        return meta.title;
    }

    public String getSubtitle() {
        return meta.description;
    }

    public String getService() {
        return meta.service;
    }

    public String getTargetId() {
        return meta.magazineTarget;
    }

    public String getBoardId() {
        return meta.boardId;
    }

    public String getFeedType() {
        return meta.feedType;
    }

    public String logName() {
        return meta.getRemoteid() + " (" + meta.title + ")";
    }

    public String getPartnerId() {
        return meta.partnerId;
    }

    public String getProminenceStyle() {
        return meta.prominenceStyle;
    }

    /** The density of its item layout the user picked for this section; null for the default. */
    public String getColumnDensity() {
        return itemDensityOverride;
    }

    /** The section's own item: its cover, once fetched. */
    public FeedItem getFeedItem() {
        for (FeedItem item : getItems()) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    public boolean matches(Section other) {
        return other != null && matchesId(other.meta.getRemoteid());
    }

    public boolean matchesId(String remoteId) {
        return meta.getRemoteid() != null && meta.getRemoteid().equals(remoteId);
    }

    // ---------------------------------------------------------------- kinds

    public boolean isTopic() {
        return "topic".equals(meta.feedType);
    }

    public boolean isProfile() {
        return "profile".equals(meta.feedType);
    }

    public boolean isMagazine() {
        return "magazine".equals(meta.feedType);
    }

    public boolean isBoard() {
        return "board".equals(meta.feedType);
    }

    public boolean isCoverStories() {
        return COVER_STORIES_ID.equals(meta.getRemoteid());
    }

    /** A magazine others contribute to. */
    public boolean isGroup() {
        return isMagazine() && contributors != null && !contributors.isEmpty();
    }

    public boolean isSearch() {
        return meta.remoteid != null && meta.remoteid.startsWith("search/");
    }

    /** The current user's own profile. */
    public boolean isUserSection() {
        return isForUser(FlipboardManager.instance.getUser().uid);
    }

    /** Another user's profile, which the user may block. */
    public boolean isBlockable() {
        return isProfile() && !isUserSection();
    }

    /** One of the user's sections (its table of contents). */
    public boolean isTocSection() {
        return isFollowed();
    }

    public boolean isSubscribable() {
        return !isCoverStories() && !isFollowed();
    }

    /** A board gathering several topics. */
    public boolean isBagBoard() {
        return isBoard() && meta.subsections != null && meta.subsections.size() > 1;
    }

    public boolean isOwnedBy(User user) {
        return meta.userid != null && meta.userid.equals(user.uid);
    }

    public boolean isForUser(String userId) {
        return isProfile() && meta.getRemoteid() != null && meta.getRemoteid().equals("profile/" + userId);
    }

    /** A section the user follows: one of their favourites. */
    public boolean isFollowed() {
        return FlipboardManager.instance.getUser().getSectionById(meta.getRemoteid()) != null;
    }

    public boolean isFollowable(User user) {
        return !isCoverStories() && !isOwnedBy(user) && !isFollowed();
    }

    // ---------------------------------------------------------------- flags

    /** Whether the server set the flag on the section. */
    public boolean hasFlag(String flag) {
        return meta.flags != null && meta.flags.contains(flag);
    }

    /** The first page leads with half a cover above its first group. */
    public boolean isAutoLeadSection() {
        return hasFlag("autoLeadSection");
    }

    /** The first group starts lower on its page, leaving room above it. */
    public boolean hasTallFirstGroup() {
        return hasFlag("tallFirstGroup");
    }

    /** Pages are laid out one at a time instead of a few ahead. */
    public boolean getSinglePagePagination() {
        return hasFlag("singlePagePagination");
    }

    public boolean hidesContentGuide() {
        return hasFlag("hideContentGuide");
    }

    /** Images of the section are shown whole, not cropped to fill. */
    public boolean isUncropped() {
        return hasFlag("uncropped");
    }

    /** Left out of the sources offered for boards. */
    public boolean isExcluded() {
        return hasFlag("excluded");
    }

    /** A pagebox about the profile's owner, shown on a profile cover. */
    public boolean isProfileGroup(SidebarGroup group) {
        return "profile".equals(group.usageType);
    }

    public boolean isStale() {
        return dirty || lastFetchTime == 0 || SystemClock.elapsedRealtime() - lastFetchTime > STALE_MS;
    }

    // ---------------------------------------------------------------- items

    public List<FeedItem> getItems() {
        loadCachedItems();
        return Collections.unmodifiableList(items);
    }

    public Observable<List<FeedItem>> observeItems() {
        loadCachedItems();
        return Observable.just((List<FeedItem>) new ArrayList<>(items));
    }

    /** Before its first fetch a section shows the items saved by the last run. */
    private synchronized void loadCachedItems() {
        if (!cacheChecked) {
            cacheChecked = true;
            List<FeedItem> cached = items.isEmpty() && meta.remoteid != null ? SectionDataCache.load(meta.remoteid) : null;
            if (cached != null) {
                items.addAll(cached);
            }
        }
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        for (FeedItem item : getItems()) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public boolean isAtEnd() {
        return atEnd;
    }

    public boolean canFetchMore() {
        return !atEnd && !fetching.get();
    }

    /** Restored pages show the kept items; no fetch is running after a restore. */
    public void prepareForRestore() {
        fetching.set(false);
    }

    /** Ads placed among the items are kept with them. */
    public void addAdItems(List<FeedItem> adItems) {
        for (FeedItem item : adItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
    }

    void removeItem(FeedItem item) {
        items.remove(item);
    }

    public void addObserver(Observer<Section, Message, Object> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<Section, Message, Object> observer) {
        observers.remove(observer);
    }

    private void notifyObservers(Message message, Object arg) {
        for (Observer<Section, Message, Object> observer : observers) {
            observer.notify(this, message, arg);
        }
    }

    private void fetch(final boolean fromTop) {
        if (!fetching.compareAndSet(false, true)) {
            return;
        }
        itemEventBus.post(new SectionItemEvent(SectionItemMessage.FETCH_TRIGGERED, null, !fromTop));
        notifyObservers(Message.BEGIN_UPDATE, null);
        Observable<FlapClient.FeedResponse> feed = FlapClient.getClient().feed(meta.getRemoteid(), fromTop ? null : pageKey, null)
                .compose(FlapClient.<FlapClient.FeedResponse>checked())
                .subscribeOn(Schedulers.io());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Asked for on the main thread, the page is fetched after the caller's current step, so
            // a listener subscribing in that step (the paginator, after its cached replay) gets it.
            feed = feed.delaySubscription(0, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
        }
        feed.subscribe(new Subscriber<FlapClient.FeedResponse>() {
                    @Override
                    public void onNext(FlapClient.FeedResponse response) {
                        setItems(response, fromTop);
                    }

                    @Override
                    public void onError(Throwable e) {
                        fetching.set(false);
                        itemEventBus.post(new SectionItemEvent(SectionItemMessage.EXCEPTION, null, !fromTop));
                        itemEventBus.post(new SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, !fromTop));
                        notifyObservers(Message.EXCEPTION, e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /** Takes a page of the feed: from the top it replaces the items, else it adds to them. */
    void setItems(FlapClient.FeedResponse response, boolean fromTop) {
        fetching.set(true);
        itemEventBus.post(new SectionItemEvent(SectionItemMessage.FETCH_STARTED, null, !fromTop));
        cacheChecked = true;
        if (fromTop) {
            items.clear();
        }
        if (response.section != null) {
            meta = response.section;
        }
        if (response.contributors != null) {
            contributors = response.contributors;
        }
        if (fromTop || response.sidebarGroups != null) {
            sidebarGroups = response.sidebarGroups;
        }
        if (response.items != null) {
            for (FeedItem item : response.items) {
                items.add(item);
                itemEventBus.post(new SectionItemEvent(SectionItemMessage.NEW_ITEM, item, !fromTop));
            }
        }
        pageKey = response.pageKey;
        atEnd = pageKey == null;
        itemsEmpty = items.isEmpty();
        dirty = false;
        lastFetchTime = SystemClock.elapsedRealtime();
        fetching.set(false);
        itemEventBus.post(new SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, !fromTop));
        notifyObservers(Message.END_UPDATE, null);
        postPendingInvite();
    }

    /** Posts the pending invite once, when this section's page has named the magazine. */
    public void postPendingInvite() {
        Invite invite = pendingInvite;
        if (invite != null && meta.magazineTarget != null) {
            pendingInvite = null;
            invite.title = meta.title;
            invite.magazineTarget = meta.magazineTarget;
            sectionChangedSubject.onNext(new SectionChanged.InviteToContribute(invite));
        }
    }
}
