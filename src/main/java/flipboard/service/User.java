/*
 * Keeps one user's state in memory and on disk: the sections, linked accounts keyed by service,
 * read-later accounts, magazines and muted source domains. load rebuilds a User from the JSON file
 * named by its uid, and save writes the saved lists and the token back through a temporary file.
 * Most mutators call save and then tell observers or post on a bus. Item actions posted on
 * itemActionBus reach onItemAction through the subscription made in the constructor, which turns
 * them into ItemHidden or SourceMuted messages on eventBus. Server calls go through FlapClient on
 * the io scheduler, and send and fetchUpdates drop their errors.
 */
package flipboard.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.app.R;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.model.UserService;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.RxBus;
import flipboard.toolbox.rx.RxBusOld;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The signed-in (or anonymous, uid "0") user: favourite sections, linked accounts, magazines and
 * muted sources, kept in {@code files/user-<uid>.json}; item actions and their results on two
 * buses.
 */
public class User {

    /**
     * Kinds of change told to observers. The argument is a Section or null for SECTIONS_CHANGED,
     * the new Account for ACCOUNT_ADDED, and the removed service's name for ACCOUNT_REMOVED.
     */
    public enum Message { SECTIONS_CHANGED, ACCOUNT_ADDED, ACCOUNT_REMOVED, BOARD_REMOVED }

    /**
     * Actions posted on itemActionBus. onItemAction handles the first four; UNMUTED_SOURCE is
     * posted by unmuteSource and falls to the default case there.
     */
    public enum ItemActionMessage { DISINTEREST, OFF_TOPIC, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    /** Messages on {@link #eventBus}. */
    public static class UserBusMessage {
    }

    /** An item the user no longer wants to see; views swap it for the message. */
    public static class ItemHidden extends UserBusMessage {
        public final FeedItem item;
        /**
         * String resource shown in the item's place; onItemAction picks status_disinterest or
         * status_flagged_item.
         */
        public final int messageResId;

        public ItemHidden(FeedItem item, int messageResId) {
            this.item = item;
            this.messageResId = messageResId;
        }
    }

    /** Items from the domain are now hidden. */
    public static class SourceMuted extends UserBusMessage {
        /**
         * The source domain as the item's getSourceDomain gave it, the same key kept in
         * mutedDomains.
         */
        public final String domain;
        public final int messageResId;

        public SourceMuted(String domain, int messageResId) {
            this.domain = domain;
            this.messageResId = messageResId;
        }
    }

    /**
     * Bus form of a Message, carrying the user and the section it concerns.
     */
    public static class UserEvent extends UserBusMessage {
        public final Message message;
        public final User user;
        public final Section section;

        public UserEvent(Message message, User user, Section section) {
            this.message = message;
            this.user = user;
            this.section = section;
        }
    }

    /** An action the user took on an item; the user acts on it (hide, mute) and views follow. */
    public static class ItemActionEvent extends RxBusOld.Event<ItemActionMessage> {
        public final FeedItem item;

        public ItemActionEvent(ItemActionMessage message, FeedItem item) {
            super(message);
            this.item = item;
        }
    }

    /** What is saved of a user. */
    static class Data {
        /**
         * Sections are saved as their TocSection metadata only, and load wraps each one back into
         * a new Section.
         */
        List<TocSection> sections = new ArrayList<>();
        /**
         * Linked accounts, stored as the UserService each Account wraps; load rebuilds the
         * service-keyed map from this list.
         */
        List<UserService> services = new ArrayList<>();
        List<UserService> readLaterServices = new ArrayList<>();
        List<Magazine> magazines = new ArrayList<>();
        List<String> mutedDomains = new ArrayList<>();
        /**
         * Null for an anonymous user, since isAnonymous tests the token alone.
         */
        String token;
    }

    /**
     * 15 × 60 × 1000 = 900000 ms, the least gap between update fetches that shouldFetchUpdates
     * allows.
     */
    static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000;

    public final String uid;
    /**
     * Null marks an anonymous user. save persists it, so load restores the signed-in state.
     */
    String token;
    /**
     * Outgoing messages for views: ItemHidden and SourceMuted, posted by onItemAction.
     */
    public final RxBus<UserBusMessage> eventBus = new RxBus<>();
    /**
     * Incoming item actions. The constructor subscribes onItemAction, and unmuteSource posts back
     * onto it.
     */
    public final RxBusOld<ItemActionEvent, ItemActionMessage> itemActionBus = new RxBusOld<>();

    /**
     * Copy-on-write, so loops such as fetchUpdates and save can iterate while another thread adds
     * or removes sections without a ConcurrentModificationException.
     */
    private final List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the service string. Insertion order follows the list given to setServices, so save
     * writes the accounts back in that order.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Kept in the order given; readLaterService returns the first.
     */
    private final List<Account> readLaterAccounts = new ArrayList<>();
    private final List<Magazine> magazines = new CopyOnWriteArrayList<>();
    /**
     * Synchronized set in insertion order. The booleans returned by add and remove decide whether
     * a mute or unmute does any work, so a repeat is ignored.
     */
    private final Set<String> mutedDomains = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * The item that caused each domain's mute, kept so unmuteSource can post UNMUTED_SOURCE with
     * it. It lives only in memory and is not in Data, so after a reload an unmute posts no event.
     */
    private final Map<String, FeedItem> mutedItems = new HashMap<>();
    private final List<Observer<User, Message, Object>> observers = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so the first shouldFetchUpdates call with a current clock returns true.
     */
    private long lastUpdateFetch;

    /**
     * Wires itemActionBus to onItemAction at construction, so actions posted on this user's bus
     * are handled by this user.
     */
    User(String uid, String token) {
        this.uid = uid;
        this.token = token;
        itemActionBus.events().subscribe(new Action1<ItemActionEvent>() {
            @Override
            public void call(ItemActionEvent event) {
                onItemAction(event);
            }
        });
    }

    /**
     * For example, uid 42 gives user-42.json in the app's private files directory; save writes a
     * sibling with ".tmp" appended.
     */
    static File fileFor(String uid) {
        return new File(FlipboardManager.getAppContext().getFilesDir(), "user-" + uid + ".json");
    }

    /** The saved user, or a new one without sections. */
    static User load(String uid) {
        // Stays null when the file is missing or unreadable, which yields a user with no token and
        // empty lists.
        Data data = null;
        File file = fileFor(uid);
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                // Reads in 4096-char chunks until read returns -1. A Reader blocks until at least
                // one char is ready, so 0 does not end the loop early.
                for (int n; (n = in.read(buf)) > 0; ) {
                    sb.append(buf, 0, n);
                }
                data = JsonSerializationWrapper.fromJson(sb.toString(), Data.class);
            } catch (IOException | RuntimeException e) {
                FlipboardManager.logger.warn("can't read user %s: %s", uid, e);
            }
        }
        // The token comes from the file, so a saved signed-in user stays signed in.
        User user = new User(uid, data != null ? data.token : null);
        if (data != null) {
            for (TocSection meta : data.sections) {
                user.sections.add(new Section(meta));
            }
            // Goes through setServices so the service-keyed map is rebuilt. A later entry for the
            // same service replaces an earlier one.
            user.setServices(data.services, data.readLaterServices);
            user.magazines.addAll(data.magazines);
            user.mutedDomains.addAll(data.mutedDomains);
        }
        return user;
    }

    /**
     * Synchronized, so two saves don't write the same .tmp file at once.
     */
    public synchronized void save() {
        Data data = new Data();
        data.token = token;
        for (Section section : sections) {
            data.sections.add(section.meta);
        }
        for (Account account : accounts.values()) {
            data.services.add(account.userService);
        }
        for (Account account : readLaterAccounts) {
            data.readLaterServices.add(account.userService);
        }
        data.magazines.addAll(magazines);
        data.mutedDomains.addAll(mutedDomains);
        File file = fileFor(uid);
        // The write goes to a .tmp sibling first. On IOException the method returns before the
        // rename, so the previous file is left as it was.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            out.write(JsonSerializationWrapper.toJson(data));
        } catch (IOException e) {
            FlipboardManager.logger.warn("can't save user %s: %s", uid, e);
            return;
        }
        tmp.renameTo(file);
    }

    /**
     * Removes only the file; the in-memory state stays as it is.
     */
    void delete() {
        fileFor(uid).delete();
    }

    // ---------------------------------------------------------------- state

    public boolean isAnonymous() {
        return token == null;
    }

    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    /** Logged in, but the "flipboard" service account has no confirmed email yet. */
    public boolean isGuest() {
        Account account = getAccount("flipboard");
        // Anonymous users are never guests. A logged-in user with no such account, or one whose
        // email is unconfirmed, is a guest.
        return isLoggedIn() && (account == null || !account.userService.getConfirmedEmail());
    }

    public String getToken() {
        return token;
    }

    public void addObserver(Observer<User, Message, Object> observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer<User, Message, Object> observer) {
        observers.remove(observer);
    }

    /**
     * Calls observers on the caller's thread. The copy-on-write list lets an observer remove
     * itself during the loop without disturbing it.
     */
    private void notifyObservers(Message message, Object arg) {
        for (Observer<User, Message, Object> observer : observers) {
            observer.notify(this, message, arg);
        }
    }

    // ---------------------------------------------------------------- sections

    public List<Section> getSections() {
        // A read-only view over the live list, so callers see later changes.
        return Collections.unmodifiableList(sections);
    }

    /**
     * Linear search by remote id; a null id returns null.
     */
    public Section getSectionById(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        for (Section section : sections) {
            if (remoteId.equals(section.meta.getRemoteid())) {
                return section;
            }
        }
        return null;
    }

    /** Adds the section to the user's sections unless one with its id is there. */
    public void addSection(Section section) {
        // A duplicate id is ignored silently: nothing is saved and no one is notified.
        if (getSectionById(section.meta.getRemoteid()) == null) {
            sections.add(section);
            save();
            notifyObservers(Message.SECTIONS_CHANGED, section);
        }
    }

    public void removeSection(Section section) {
        // Matches by id, so a different Section object with the same remote id still removes the
        // stored one, and the notification carries the stored one.
        Section known = getSectionById(section.meta.getRemoteid());
        if (known != null) {
            sections.remove(known);
            save();
            notifyObservers(Message.SECTIONS_CHANGED, known);
        }
    }

    /** The cover stories section, made if the user has none. */
    public Section getCoverStories() {
        Section section = getSectionById(Section.COVER_STORIES_ID);
        if (section == null) {
            // The section made here is not added to the user's sections, so each call without a
            // stored one returns a new object.
            section = new Section(Section.COVER_STORIES_ID, "cover", null, "flipboard", null, false);
        }
        return section;
    }

    /** Replaces the sections by the server's list of favourites. */
    public void syncSections() {
        // A success replaces all sections through setSectionMetas. An error is only logged and
        // leaves the sections unchanged.
        FlapClient.getClient().sections()
                .compose(FlapClient.<FlapClient.SectionsResponse>checked())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<FlapClient.SectionsResponse>() {
                    @Override
                    public void onNext(FlapClient.SectionsResponse response) {
                        setSectionMetas(response.sections);
                    }

                    @Override
                    public void onError(Throwable e) {
                        FlipboardManager.logger.warn("sync sections: %s", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Keeps the server's order and reuses existing Section objects by remote id, updating their
     * meta, so their in-memory state survives. Sections missing from the list are dropped, and a
     * null list clears them all. For example, stored A and B with metas B and C give B (same
     * object, new meta) then a new C.
     */
    public void setSectionMetas(List<TocSection> metas) {
        List<Section> updated = new ArrayList<>();
        if (metas != null) {
            for (TocSection meta : metas) {
                Section known = getSectionById(meta.getRemoteid());
                if (known != null) {
                    known.setMeta(meta);
                    updated.add(known);
                } else {
                    updated.add(new Section(meta));
                }
            }
        }
        sections.clear();
        sections.addAll(updated);
        save();
        // Null argument because the whole list may have changed, unlike addSection and
        // removeSection, which pass the section.
        notifyObservers(Message.SECTIONS_CHANGED, null);
    }

    /** Saves what was picked during the first launch. */
    public void syncAfterFirstLaunch() {
        save();
    }

    public boolean shouldFetchUpdates(long nowMillis) {
        // For example, after a fetch at time t, a call at t + 899999 returns false and one at t +
        // 900000 returns true.
        return nowMillis - lastUpdateFetch >= UPDATE_INTERVAL_MS;
    }

    /** Refreshes each of the user's sections from the server. */
    public void fetchUpdates(Object unused) {
        // Stamped before the requests start, so even a failing refresh waits a full interval
        // before the next one.
        lastUpdateFetch = System.currentTimeMillis();
        for (Section section : sections) {
            // Each refresh is its own subscription on io with errors swallowed, so one failing
            // section doesn't stop the others.
            FlapClient.refreshSection(section).subscribeOn(Schedulers.io()).onErrorResumeNext(Observable.<FlapClient.FeedResponse>empty()).subscribe();
        }
    }

    /** Drops the item from every section of the user. */
    public void removeItem(FeedItem item) {
        // Only touches the in-memory sections; nothing is saved or posted.
        for (Section section : sections) {
            section.removeItem(item);
        }
    }

    public boolean canCopy(Section section) {
        // Anonymous users can't copy, and owners can't copy their own sections.
        return !isAnonymous() && !section.isOwnedBy(this);
    }

    // ---------------------------------------------------------------- accounts and magazines

    public synchronized Account getAccount(String service) {
        return accounts.get(service);
    }

    /** The first read-later service the user linked, or null. */
    public synchronized Account readLaterService() {
        return readLaterAccounts.isEmpty() ? null : readLaterAccounts.get(0);
    }

    public static boolean isReadLaterEnabled() {
        // Depends on the read-later services on offer, not on whether this user linked one.
        return !ServicesManager.getReadLaterServices().isEmpty();
    }

    /** Whether sections show their overflow menu (setting "show_section_menu", on by default). */
    public static boolean isMenuEnabled() {
        return FlipboardManager.instance.getSharedPrefs().getBoolean("show_section_menu", true);
    }

    /**
     * Snapshots the old service keys, rebuilds, saves, then compares. Each current key is removed
     * from the snapshot, and the keys left over were removed. For example, before {a, b} and after
     * {b, c}: c is sent as ACCOUNT_ADDED with its Account, and a as ACCOUNT_REMOVED with its name.
     */
    public void updateServices(List<UserService> services, List<UserService> readLater) {
        Set<String> before;
        synchronized (this) {
            before = new LinkedHashSet<>(accounts.keySet());
            setServices(services, readLater);
        }
        // Saving and notifying happen outside the synchronized block.
        save();
        for (String service : accounts.keySet()) {
            if (!before.remove(service)) {
                notifyObservers(Message.ACCOUNT_ADDED, accounts.get(service));
            }
        }
        for (String service : before) {
            notifyObservers(Message.ACCOUNT_REMOVED, service);
        }
    }

    /**
     * Replaces rather than merges: both collections are cleared first, and a null list leaves that
     * kind empty.
     */
    private synchronized void setServices(List<UserService> services, List<UserService> readLater) {
        accounts.clear();
        readLaterAccounts.clear();
        if (services != null) {
            for (UserService userService : services) {
                accounts.put(userService.getService(), new Account(userService));
            }
        }
        if (readLater != null) {
            for (UserService userService : readLater) {
                readLaterAccounts.add(new Account(userService));
            }
        }
    }

    /** The status and level of the user's subscription with a paywalled partner service. */
    public String paywallStatus(String service) {
        Account account = service != null ? getAccount(service) : null;
        // "subscribed" only when the account exists and has a non-null subscription level; a null
        // service or a missing account gives "none".
        return account != null && account.userService.getSubscriptionLevel() != null ? "subscribed" : "none";
    }

    public String paywallAccessLevel(String service) {
        Account account = service != null ? getAccount(service) : null;
        // Null when there is no such account or it has no level.
        return account != null ? account.userService.getSubscriptionLevel() : null;
    }

    /** The links the user's account whose profile is the section lists. */
    public List<WebLink> getWebLinks(String sectionId) {
        // Collects the links of every account whose profile section has this remote id, so several
        // matching accounts add all their links. sectionId must be non-null once any account has a
        // profile section, since equals is called on it.
        List<WebLink> links = new ArrayList<>();
        for (Account account : accounts.values()) {
            UserService userService = account.userService;
            if (userService.getProfileSection() != null && sectionId.equals(userService.getProfileSection().remoteid)
                    && userService.getLinks() != null) {
                links.addAll(userService.getLinks());
            }
        }
        return links;
    }

    public void updateMagazines(List<Magazine> newMagazines) {
        // Replaces the whole list, and null leaves it empty. No observer is told.
        magazines.clear();
        if (newMagazines != null) {
            magazines.addAll(newMagazines);
        }
        save();
    }

    public List<Magazine> getMagazines() {
        return Collections.unmodifiableList(magazines);
    }

    /** The magazine of the id, given with or without the "auth/" prefix that some callers add. */
    public Magazine getMagazine(String remoteId) {
        // For example, "auth/m1" is tried as both "auth/m1" and "m1", and an id without the prefix
        // is compared as given. substring(5) drops the five characters of "auth/".
        String id = remoteId != null && remoteId.startsWith("auth/") ? remoteId.substring(5) : remoteId;
        for (Magazine magazine : magazines) {
            if (magazine.remoteid != null && (magazine.remoteid.equals(remoteId) || magazine.remoteid.equals(id))) {
                return magazine;
            }
        }
        return null;
    }

    public Magazine getMagazineByTarget(String target) {
        for (Magazine magazine : magazines) {
            // Returns the first match. A null target matches none, since equals is called on the
            // stored value.
            if (magazine.magazineTarget != null && magazine.magazineTarget.equals(target)) {
                return magazine;
            }
        }
        return null;
    }

    /** Keeps the edited magazine in place of the one with its id. */
    public void updateMagazine(Magazine magazine) {
        // Replaces every entry with a matching non-null id, and saves even when none matched, so
        // an unknown magazine is not added.
        for (int i = 0; i < magazines.size(); i++) {
            if (magazines.get(i).remoteid != null && magazines.get(i).remoteid.equals(magazine.remoteid)) {
                magazines.set(i, magazine);
            }
        }
        save();
    }

    /** Sends the magazine's title and description; the observer hears the answer. */
    public void updateMagazine(final Magazine magazine, final Flap.TypedResultObserver<Map<String, Object>> observer) {
        // On success the stored copy is replaced through updateMagazine(Magazine) before the
        // observer hears, so the observer sees the edit already stored.
        FlapClient.getClient().updateMagazine(magazine.magazineTarget, null, magazine.title, magazine.description, magazine.magazineContributorsCanInviteOthers)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse response) {
                        if (response.success) {
                            updateMagazine(magazine);
                            observer.notifySuccess(Collections.<String, Object>singletonMap("success", true));
                        } else {
                            // A refusal from the server reports a null message, while a transport
                            // error passes the exception's message.
                            observer.notifyFailure(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.notifyFailure(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    // ---------------------------------------------------------------- items

    public boolean isMuted(FeedItem item) {
        // Items without a source domain are never muted.
        String domain = item.getSourceDomain();
        return domain != null && mutedDomains.contains(domain);
    }

    /** Shows the domain's items again. */
    public void unmuteSource(String domain) {
        // Returns early when the domain wasn't muted, so nothing is saved or sent twice.
        if (domain == null || !mutedDomains.remove(domain)) {
            return;
        }
        save();
        // The server call runs on its own, and its failure is ignored; the local unmute stays.
        send(FlapClient.getClient().unmute(domain));
        FeedItem item;
        // mutedItems is a plain HashMap, so each access is wrapped in its monitor.
        synchronized (mutedItems) {
            item = mutedItems.remove(domain);
        }
        if (item != null) {
            // This event also reaches onItemAction through the constructor's subscription, where
            // UNMUTED_SOURCE does nothing.
            itemActionBus.post(new ItemActionEvent(ItemActionMessage.UNMUTED_SOURCE, item));
        }
    }

    private void onItemAction(ItemActionEvent event) {
        switch (event.getMessage()) {
            // Disinterest and off-topic share one message.
            case DISINTEREST:
            case OFF_TOPIC:
                eventBus.post(new ItemHidden(event.item, R.string.status_disinterest));
                break;
            case FLAGGED_ITEM:
                eventBus.post(new ItemHidden(event.item, R.string.status_flagged_item));
                break;
            case MUTED_ITEM:
                String domain = event.item.getSourceDomain();
                // add returns false when the domain is already muted, so a second mute keeps the
                // first item and sends nothing.
                if (domain != null && mutedDomains.add(domain)) {
                    synchronized (mutedItems) {
                        mutedItems.put(domain, event.item);
                    }
                    // Saved before the server call, and the server's answer never undoes the local
                    // mute.
                    save();
                    send(FlapClient.getClient().mute(domain));
                    eventBus.post(new SourceMuted(domain, R.string.mute_domain));
                }
                break;
            default:
                break;
        }
    }

    /** Likes the item on the server, or unlikes it when it is liked. */
    public void toggleLike(FeedItem item, String method, Section section, String navFrom, Object extra) {
        // The local flag flips before the request and stays flipped whatever the request's
        // outcome; the request sends the new state.
        item.setLiked(!item.isLiked());
        send(FlapClient.getClient().like(item.getSocialId(), item.isLiked()));
    }

    private static void send(Observable<?> call) {
        // Subscribes on io and turns any error into an empty sequence, so results and failures are
        // both dropped.
        call.subscribeOn(Schedulers.io()).onErrorResumeNext(Observable.empty()).subscribe();
    }
}
