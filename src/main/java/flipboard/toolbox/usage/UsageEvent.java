package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func0;

/**
 * One analytics event: an action in a category, the session properties of the moment it was
 * created, and key/value data. {@link #submit()} hands it to the {@link UsageManager}, which
 * batches and uploads it; uploaded events are recycled into a small pool.
 */
public class UsageEvent {

    public enum ProductType {
        flipboard
    }

    public enum EventAction {
        accept_contributor_invite, activated, ads_blocked, click_notification, comment, create, edit, enter, exit,
        introduced_4_0, like, unlike, long_click, moat_kill, pagebox_display, preview, read_later, reload, report,
        schedule_notification, show_less, social_card_view, system_notification, tap_invite_contributor,
        tap_item_overflow, tap_logo, tap_report, tap_show_less, tap_view_on_web, timing, trigger_notification,
        unwanted, viewed
    }

    public enum EventCategory {
        alert, firstlaunch, general, item, magazine, push_message, section
    }

    public enum CommonEventData {
        ad_type, display_style, flip_count, item_density_override, item_type, layout_time_spent, magazine_id,
        magazine_name, magazine_settings, method, nav_from, number_items, page_num, partner_id,
        partner_paywall_access_level, partner_paywall_status, referring_section_id, section_id, success, tap_count,
        target_id, target_item, time_spent, type, url
    }

    public enum EventDataType {
        add_another_magazine, add_to_home, change_cover, create_account, delete, edit_privacy, edit_title_description,
        find_your_passion, meet_your_new_profile, no_network, remove_from_home, splash_page, this_is_cover_stories,
        this_is_your_home, user_cancelled, user_cancelled_smartlock
    }

    public enum MethodEventData {
        anonymous_user, content_guide, cover, existing_user, new_user, overflow_menu, unknown
    }

    public enum InviteTarget {
        email
    }

    /** The session properties an event carries, taken from the UsageManager when it is created. */
    public static class Properties {
        public long time;
        public String udid;
        public long userid;
        public String session_id;
        public String ver;
        public ProductType prod_type;
        public String app_mode;
        public String activated_ver;
        public String experiments;
        public String content_guide_edition;
        public String network;
        public String network_operator;
        public int utc_offset;
        public boolean china;
    }

    /** Where events get their manager; set by the application at start. */
    public static Func0<UsageManager> getUsageManager;

    private static final int POOL_SIZE = 32;
    private static final List<UsageEvent> pool = new ArrayList<>();

    public EventAction event_action;
    public EventCategory event_category;
    public Properties properties = new Properties();
    public Map<String, Object> event_data = new LinkedHashMap<>();

    public static UsageEvent create(EventAction action, EventCategory category) {
        UsageEvent event;
        synchronized (pool) {
            event = pool.isEmpty() ? new UsageEvent() : pool.remove(pool.size() - 1);
        }
        event.event_action = action;
        event.event_category = category;
        Properties p = event.properties;
        p.time = System.currentTimeMillis();
        UsageManager manager = getUsageManager != null ? getUsageManager.call() : null;
        if (manager != null) {
            p.udid = manager.getUdid();
            p.userid = manager.getUserId();
            p.session_id = manager.getSessionId();
            p.ver = manager.getVersion();
            p.prod_type = manager.getProductType();
            p.app_mode = manager.getAppMode();
            p.activated_ver = manager.getActivatedVersion();
            p.experiments = manager.getRunningExperiments();
            p.content_guide_edition = manager.getContentGuideEdition();
            p.network = manager.getNetwork();
            p.network_operator = manager.getNetworkOperatorName();
            p.utc_offset = manager.getUtcOffsetMinutes();
            p.china = manager.isChina();
        }
        return event;
    }

    /** Puts a value under the key (a null value removes it). */
    public <T> UsageEvent set(CommonEventData key, T value) {
        if (value == null) {
            event_data.remove(key.name());
        } else {
            event_data.put(key.name(), value);
        }
        return this;
    }

    /** Hands the event to the usage manager for upload. */
    public void submit() {
        getUsageManager.call().submit(this);
    }

    /** Returns uploaded (or cached) events to the pool, cleared, for later create calls. */
    public static void recycle(List<UsageEvent> events) {
        synchronized (pool) {
            for (UsageEvent event : events) {
                if (pool.size() >= POOL_SIZE) {
                    return;
                }
                event.event_action = null;
                event.event_category = null;
                event.properties = new Properties();
                event.event_data = new LinkedHashMap<>();
                pool.add(event);
            }
        }
    }
}
