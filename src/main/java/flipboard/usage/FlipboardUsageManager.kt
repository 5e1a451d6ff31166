package flipboard.usage

import android.content.Context
import com.google.gson.JsonStreamParser
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

/**
 * The app's usage manager: events go as JSON to the global pref `usage_url`; batches that can't
 * be sent wait in the offline cache until the network comes back.
 */
class FlipboardUsageManager internal constructor(context: Context) : UsageManager(context, NetworkManager.getHttpClient()) {

    override val version: String?
        get() = FlipboardManager.instance.getAppVersion()

    override val productType: UsageEvent.ProductType
        get() = UsageEvent.ProductType.flipboard

    override val udid: String?
        get() = FlipboardManager.instance.getDeviceId()

    override val userId: Long
        get() = FlipboardManager.instance.getUser().uid.toLongOrNull() ?: 0

    override val usageUrl: String?
        get() = FlipboardManager.instance.sharedPrefs.getString("usage_url", null)

    init {
        NetworkManager.addObserver(flipboard.toolbox.Observer { _, connected, _ ->
            if (connected) {
                networkBecameAvailable()
            }
        })
    }

    override fun serialize(`object`: Any): String = JsonSerializationWrapper.toJson(`object`)

    override fun serialize(`object`: Any, outputStream: OutputStream) {
        JsonSerializationWrapper.toJson(`object`, outputStream)
    }

    /** The cache holds events back to back, a line per batch. */
    override fun readValues(`is`: InputStream): List<UsageEvent> {
        val events = ArrayList<UsageEvent>()
        val parser = JsonStreamParser(InputStreamReader(`is`, Charsets.UTF_8))
        while (parser.hasNext()) {
            events.add(JsonSerializationWrapper.fromJson(parser.next().toString(), UsageEvent::class.java))
        }
        return events
    }

    /** Without a usage URL yet, batches wait in the offline cache as well. */
    override fun isNetworkAvailable(): Boolean = NetworkManager.isConnected() && usageUrl != null

    /** The crash is recorded as an event, kept in the offline cache since the process is ending. */
    fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        val event = UsageEvent.create(UsageEvent.EventAction.unwanted, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "crash")
                .set(UsageEvent.CommonEventData.method, "${throwable.javaClass.name} on ${thread.name}")
        addToCache(listOf(event))
    }

    companion object {
        @JvmStatic
        val instance: FlipboardUsageManager by lazy { FlipboardUsageManager(FlipboardManager.getAppContext()) }

        /** Submits an event of the action with the name as its type. */
        @JvmStatic
        fun logEvent(action: UsageEvent.EventAction, name: String) {
            UsageEvent.create(action, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, name)
                    .submit()
        }

        /** Submits a named (timing) event of a section with a value, such as a duration in ms. */
        @JvmStatic
        fun logEvent(action: UsageEvent.EventAction, name: String, category: UsageEvent.EventCategory?, sectionId: String?,
                     partnerId: String?, targetId: String?, navFrom: String?, value: Long) {
            UsageEvent.create(action, category ?: UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, name)
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.target_id, targetId)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.time_spent, value)
                    .submit()
        }
    }
}
