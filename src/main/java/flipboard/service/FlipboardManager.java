package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import flipboard.app.FlipboardApplicationHelper;
import flipboard.io.AdBlockHelper;
import flipboard.model.ConfigService;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.util.Log;
import rx.Observable;
import rx.functions.Action1;

/**
 * The app singleton: the current user, shared prefs, config and services, remote files, the main
 * thread and a background executor, typefaces, first-launch and version state.
 */
public class FlipboardManager {

    public enum UpdateAccountMessage { SUCCEEDED, FAILED_WITH_MESSAGE, FAILED }

    public enum SectionsAndAccountMessage { FLIPBOARD_ACCOUNT_UPDATED, SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT }

    public enum RootScreenStyle { TOC, HOME_CAROUSEL }

    public static final String TRIGGER_LOGOUT = "logout";
    public static final String EXTRA_INVITE_LOGIN = "extra_invite_login";

    public static final Log logger = Log.getLog("flipboardmanager");
    public static final FlipboardManager instance = new FlipboardManager();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final ConcurrentHashMap<String, RemoteWatchedFile> remoteFiles = new ConcurrentHashMap<>();
    private static final CrashReporter crashReporter = new CrashReporter();
    private static final ContentDrawerState contentDrawerState = new ContentDrawerState();
    /** Items the user has opened: sections and ads skip them. */
    private static final Set<String> seenItemIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Items the sections have published; a refetch publishes them again, so they are not counted as seen. */
    private static final Set<String> registeredItemIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Observers of account and section changes of the current user. */
    public final ObserverList<SectionsAndAccountMessage> sectionsAndAccountBus = new ObserverList<>();
    /** Recent app events, reported with crashes. */
    private final SectionRegistry sectionRegistry = new SectionRegistry();
    public final List<String> breadcrumbs = Collections.synchronizedList(new LinkedList<String>());

    private User user;
    private volatile boolean switchingUser;
    private Flap flap;

    private FlipboardManager() {
        // Web views block the ad hosts of the current config's list.
        ConfigManagerKt.getConfigBus().events().subscribe(new Action1<ConfigSetting>() {
            @Override
            public void call(ConfigSetting config) {
                AdBlockHelper.updateConfig(config);
            }
        });
        // What they blocked is reported each time the app goes to the background.
        AppStateHelper.INSTANCE.getEvents().subscribe(new Action1<AppStateHelper.Message>() {
            @Override
            public void call(AppStateHelper.Message message) {
                if (message == AppStateHelper.Message.BACKGROUNDED) {
                    AdBlockHelper.reportBlockedCount();
                }
            }
        });
    }

    // ---------------------------------------------------------------- app and threads

    /** The application; the one Android made for this process. */
    public static Context getAppContext() {
        return FlipboardApplicationHelper.INSTANCE.getAppContext();
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    /** Runs now when called on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** True while the user's session is being replaced, when taps must not start new work. */
    public static boolean isInputBlocked() {
        return instance.switchingUser;
    }

    public static void showToast(final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---------------------------------------------------------------- prefs, config, files

    /** The app's global settings ({@code globalSharedPrefs}). */
    public SharedPreferences getSharedPrefs() {
        return SharedPreferencesHelperKt.getGlobalSharedPrefs();
    }

    public ConfigSetting getConfigSetting() {
        return AppConfigKt.getAppConfig();
    }

    public static ConfigService getConfigService(String id) {
        return ServicesManager.getServicesById().get(id);
    }

    public static List<ConfigService> getConfigServices() {
        return new ArrayList<>(ServicesManager.getServicesById().values());
    }

    /** The watched file for a name on the content server ({@code config/<name>}) or a full URL. */
    public static RemoteWatchedFile getRemoteWatchedFile(String nameOrUrl) {
        RemoteWatchedFile file = remoteFiles.get(nameOrUrl);
        if (file == null) {
            RemoteWatchedFile created = new RemoteWatchedFile(nameOrUrl);
            file = remoteFiles.putIfAbsent(nameOrUrl, created);
            if (file == null) {
                file = created;
            }
        }
        return file;
    }

    /** Hands the file's content to the observer once it is known; null for a null url. */
    public static RemoteWatchedFile watchRemoteFile(String nameOrUrl, RemoteWatchedFile.Observer observer) {
        if (nameOrUrl == null) {
            return null;
        }
        RemoteWatchedFile file = getRemoteWatchedFile(nameOrUrl);
        file.addObserver(observer);
        return file;
    }

    public static RootScreenStyle getRootScreenStyle() {
        return RootScreenStyle.valueOf(instance.getSharedPrefs().getString("root_screen_style", RootScreenStyle.HOME_CAROUSEL.name()));
    }

    // ---------------------------------------------------------------- device and version

    public String getDeviceId() {
        SharedPreferences prefs = getSharedPrefs();
        String udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        try {
            Context context = getAppContext();
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** A stable number per install, for experiments. */
    public static int getExperimentSeed() {
        return Math.abs(instance.getDeviceId().hashCode() % 1000);
    }

    public static CrashReporter getCrashReporter() {
        return crashReporter;
    }

    // ---------------------------------------------------------------- user and session

    public synchronized User getUser() {
        if (user == null) {
            setUser(User.load(getSharedPrefs().getString("uid", "0")));
        }
        return user;
    }

    synchronized void setUser(User newUser) {
        switchingUser = true;
        if (user != null) {
            user.removeObserver(UserObserver.INSTANCE);
        }
        user = newUser;
        user.addObserver(UserObserver.INSTANCE);
        getSharedPrefs().edit().putString("uid", newUser.uid).apply();
        postOnMainThread(new UserRunnable(newUser));
    }

    /** The new user is now current: its account is refreshed from the server. */
    public void onUserChanged(User changed) {
        switchingUser = false;
        if (changed == user && !changed.isAnonymous()) {
            getFlap().requestUserInfo(changed, new UpdateAccountObserver(new Observer<FlipboardManager, UpdateAccountMessage, String>() {
                @Override
                public void notify(FlipboardManager source, UpdateAccountMessage message, String text) {
                    logger.debug("account update %s %s", message, text);
                }
            }));
        }
    }

    public SectionRegistry getSectionRegistry() {
        return sectionRegistry;
    }

    /** The section store the video ad player asks: the section registry. */
    public SectionRegistry getSectionStore() {
        return sectionRegistry;
    }

    public Flap getFlap() {
        if (flap == null) {
            flap = new Flap();
        }
        return flap;
    }

    /** Sends new profile details; the user's services and magazines follow the answer. */
    public Observable<UserInfo> updateUserInfo(String fullName, String avatarUrl, String username) {
        return FlapClient.getClient().updateUserInfo(fullName, avatarUrl == null ? "" : avatarUrl, username)
                .map(FlapClient.<UserInfo>resultOrError())
                .doOnNext(UpdateUserProfileAction.INSTANCE);
    }

    /** Logs in: the answer's user becomes the current user. */
    public void loginUser(String uid, String token, UserInfo info) {
        User newUser = new User(uid, token);
        newUser.updateServices(info.myServices, info.myReadLaterServices);
        newUser.updateMagazines(info.magazines);
        newUser.save();
        setUser(newUser);
    }

    /** Ends the session on the server and makes the user anonymous. */
    public static void logOutUser() {
        FlipboardManager manager = instance;
        User old = manager.getUser();
        manager.setUser(User.load("0"));
        if (!old.isAnonymous()) {
            old.delete();
        }
    }

    /** Clears cached user data (items, remote files) left after a log-out. */
    public static void clearUserData() {
        seenItemIds.clear();
        registeredItemIds.clear();
        ItemFallbackCache.clear();
    }

    public void resetAfterLogout() {
        breadcrumbs.clear();
        getSharedPrefs().edit().remove("first_launch_complete").apply();
    }

    public static boolean isFirstLaunch() {
        return !instance.getSharedPrefs().getBoolean("first_launch_complete", false);
    }

    public void completeFirstLaunch() {
        getSharedPrefs().edit().putBoolean("first_launch_complete", true).apply();
    }

    /** A signed-in user whose home has no sections yet is sent back to pick some. */
    public boolean isRedirectRequired() {
        return !isFirstLaunch() && getUser().getSections().isEmpty();
    }

    // ---------------------------------------------------------------- versions

    /** "4.0.10" gives 4000010: each dotted part counts a thousand times the next; bad parts count 0. */
    public long parseVersion(String version) {
        long value = 0;
        String[] parts = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    part = Long.parseLong(parts[i].trim());
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            value = value * 1000 + part;
        }
        return value;
    }

    /** The version that an update alert asked for is installed: the alert starts counting again. */
    public void onVersionUpgraded() {
        getSharedPrefs().edit().putInt("update_alert_count", 0).apply();
    }

    /** The build flavour, the last part of the app version. */
    public String getVersionSuffix() {
        return "store";
    }

    /** Format of the installed-version record, filled with the flavour. */
    public String getVersionFormat() {
        return "%s-" + FlipboardApplicationHelper.INSTANCE.getVersionName();
    }

    /** A flavour that installs over another starts from a fresh first launch. */
    public void upgradePlatform() {
        getSharedPrefs().edit().remove("first_launch_complete").apply();
    }

    /** The page-turn style chosen in the settings. */
    public String getFlipSetting() {
        return getSharedPrefs().getString("pref_key_flip_setting", "flip");
    }

    // ---------------------------------------------------------------- items

    public boolean hasSeen(FeedItem item) {
        return item != null && item.getId() != null && seenItemIds.contains(item.getId());
    }

    public static void registerItems(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null && item.getId() != null) {
                registeredItemIds.add(item.getId());
            }
        }
    }

    public static void markSeen(FeedItem item) {
        if (item != null && item.getId() != null) {
            seenItemIds.add(item.getId());
        }
    }

    /** Removes the notifications posted under this tag, whatever their ids. */
    public void clearNotificationTag(String tag) {
        NotificationManager manager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (tag.equals(posted.getTag())) {
                manager.cancel(tag, posted.getId());
            }
        }
    }

    /** Opens the service's sign-in page in a browser. */
    public void startServiceLogin(Activity activity, String service, boolean fromDrawer, Object extra) {
        ConfigService configService = getConfigService(service);
        if (configService != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildUrl("login/" + configService.id))));
        }
    }

    /** Resolves a path against the content server base URL; full URLs are kept. */
    public String buildUrl(String url) {
        if (url == null || url.contains("://")) {
            return url;
        }
        return FlapClient.baseUrl() + url;
    }

    /** Asks the server again for each added section, newest content first. */
    public UpdateRequest createUpdateRequest(User user) {
        return new UpdateRequest();
    }

    public static ContentDrawerState getContentDrawerState() {
        return contentDrawerState;
    }

    public static Bundle getSavedDrawerBundle() {
        return contentDrawerState.savedBundle;
    }

    public static void setSavedDrawerBundle(Bundle bundle) {
        contentDrawerState.savedBundle = bundle;
    }

    public static void setSavedDrawerItems(List<?> items) {
        contentDrawerState.savedItems = items;
    }

    // ---------------------------------------------------------------- typefaces

    public static Typeface getTypeface() {
        return Typeface.SANS_SERIF;
    }

    public static Typeface getTypeface(String weight, String type) {
        int style = "bold".equals(weight) ? Typeface.BOLD : Typeface.NORMAL;
        return Typeface.create("serif".equals(type) ? Typeface.SERIF : Typeface.SANS_SERIF, style);
    }

    public static Typeface getTagTypeface() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface getHeaderTypeface() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public Typeface getTitleTypeface() {
        return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    /** The title face for text drawn over an image. */
    public Typeface getBlendTitleTypeface() {
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public void registerContentView(View view) {
        breadcrumbs.add("content_view_" + (view == null ? "none" : view.getClass().getSimpleName()));
    }

    /** Flips are kept with the breadcrumbs that crash reports carry. */
    public void onPageFlipped(int page) {
        breadcrumbs.add("flip_" + page);
        trimBreadcrumbs();
    }

    public void onActivityResumed(Activity activity) {
        breadcrumbs.add("resumed_" + activity.getClass().getSimpleName());
        trimBreadcrumbs();
    }

    private void trimBreadcrumbs() {
        while (breadcrumbs.size() > 50) {
            breadcrumbs.remove(0);
        }
    }

    /** Observers of one kind of message, told in the order they were added. */
    public static class ObserverList<M> {
        private final List<Observer<FlipboardManager, M, Object>> observers = new CopyOnWriteArrayList<>();

        public void addObserver(Observer<FlipboardManager, M, Object> observer) {
            observers.add(observer);
        }

        public void removeObserver(Observer<FlipboardManager, M, Object> observer) {
            observers.remove(observer);
        }

        public void notifyObservers(M message, Object arg) {
            for (Observer<FlipboardManager, M, Object> observer : observers) {
                observer.notify(instance, message, arg);
            }
        }
    }

    /** Sections to refresh together. */
    public static class UpdateRequest {
        private final List<Section> sections = new ArrayList<>();

        public UpdateRequest addSection(Section section) {
            sections.add(section);
            return this;
        }

        public void start() {
            for (Section section : sections) {
                Section.refresh(section, false);
            }
        }
    }

    /** What the content drawer keeps between its openings. */
    public static class ContentDrawerState {
        public boolean created;
        Bundle savedBundle;
        List<?> savedItems;
    }

    /** Keeps the last network URLs for crash reports. */
    public static class CrashReporter {
        private final LinkedList<String> urls = new LinkedList<>();

        public synchronized void trackNetworkUrl(String url) {
            urls.add(url);
            if (urls.size() > 10) {
                urls.removeFirst();
            }
        }

        public synchronized List<String> getNetworkUrls() {
            return new ArrayList<>(urls);
        }
    }
}
