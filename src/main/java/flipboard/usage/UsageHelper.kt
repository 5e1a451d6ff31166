package flipboard.usage

import android.os.SystemClock
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds usage events prefilled with a section's and item's context, and times first-launch and
 * education steps.
 */
object UsageHelper {
    private val startTimes = ConcurrentHashMap<String, Long>()

    /** An event with the section's id and partner and, when given, the item and its service. */
    @JvmStatic
    @JvmOverloads
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?,
                    item: FeedItem? = null, service: String? = null): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_type, item.type)
            event.set(UsageEvent.CommonEventData.target_id, item.id)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
        }
        if (service != null) {
            event.set(UsageEvent.CommonEventData.partner_id, service)
        }
        return event
    }

    /** An event of its own name (its type), such as a tap on a menu entry. */
    @JvmStatic
    fun createEvent(name: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, name)

    /** A popover hint of the type was shown, in the first launch or at home ([source]). */
    @JvmStatic
    fun trackHint(usageType: String, source: String) {
        createEvent(usageType).set(UsageEvent.CommonEventData.nav_from, source).submit()
    }

    /** What a section opened from an ad reports about that ad with its events. */
    @JvmStatic
    fun getFlintAdUsage(ad: Ad): Map<String, String?> = mapOf(
            UsageEvent.CommonEventData.target_id.name to ad.ad_id,
            UsageEvent.CommonEventData.ad_type.name to ad.ad_type)

    /** An item of the section was shown on a page. */
    @JvmStatic
    fun logItemDisplayed(section: Section, item: FeedItem) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, item.service).submit()
    }

    /** Starts timing a step; [endEvent] submits it with the time spent. */
    @JvmStatic
    fun startEvent(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        startTimes[type.name + "/" + method.name] = SystemClock.elapsedRealtime()
    }

    /** Submits the step started by [startEvent]; without a start nothing is sent. */
    @JvmStatic
    fun endEvent(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        val start = startTimes.remove(type.name + "/" + method.name) ?: return
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, type.name)
                .set(UsageEvent.CommonEventData.method, method.name)
                .set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - start)
                .submit()
    }

    /** An education hint was shown. */
    @JvmStatic
    fun trackEduShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, type.name)
                .set(UsageEvent.CommonEventData.method, method.name)
                .submit()
    }

    /** An education hint was tapped. */
    @JvmStatic
    fun trackEduTapped(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, type.name)
                .set(UsageEvent.CommonEventData.method, method.name)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
    }
}
