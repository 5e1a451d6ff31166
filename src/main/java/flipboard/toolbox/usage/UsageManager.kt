/*
 * Collects usage events, batches them, compresses them and posts them to a URL supplied by a
 * subclass, caching batches in a local file when offline or when an upload fails. Submitted events
 * flow through a serialized subject whose stream is grouped until no new event arrives for
 * GROUPING_TIME ms, then deflated and uploaded. networkBecameAvailable drains the cache file and
 * sends its contents as one batch. Subclasses supply serialization, the upload URL, the network
 * check and session fields.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.toolbox.HttpUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

// A helper to log usage events and upload them in the background. Serialization is left to subclasses.
abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {

    /**
     * Appends in addToCache and reads in getAndEmptyCache both synchronize on this instance, so
     * they never overlap.
     */
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")
    private var chinaFlag: Boolean = false

    val eventBus: SerializedSubject<UsageEvent, UsageEvent>
    // total bytes transferred by uploads during this UsageManager's lifetime
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int

    open val isChina: Boolean
        get() = chinaFlag

    abstract val version: String?

    abstract val productType: UsageEvent.ProductType

    abstract fun serialize(`object`: Any): String

    abstract fun serialize(`object`: Any, outputStream: OutputStream)

    abstract fun readValues(`is`: InputStream): List<UsageEvent>

    init {
        this.eventBus = SerializedSubject(PublishSubject.create<UsageEvent>())

        val cal = Calendar.getInstance()
        val rawOffsetMillis = cal.get(Calendar.ZONE_OFFSET)
        val dstOffsetMillis = cal.get(Calendar.DST_OFFSET)
        // Example: UTC+5:30 with no DST gives (19800000 + 0) / 60 / 1000 = 330. It is computed
        // once, so later time zone or DST changes are not reflected.
        this.utcOffsetMinutes = (rawOffsetMillis + dstOffsetMillis) / 60 / 1000

        // subscribers to events
        this.eventBus
                .buffer(eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
                .map { events -> // Deflated usage events, the original list and the result of deflating it.
                    deflate(events)
                }
                .subscribe { result -> upload(result.first, result.second) }
    }

    /**
     * The JSON is URL-encoded as a form field named data before compression; the original list is
     * returned alongside the bytes so upload can still cache or recycle the events.
     */
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val json = serialize(usageEvents)
        val str = "data=" + HttpUtil.urlEncode(json)
        val result = HttpUtil.deflate(str.toByteArray())
        return Pair(usageEvents, result)
    }

    // public log usage
    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }

    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // An empty list arrives when networkBecameAvailable finds nothing cached; nothing is sent
        // or cached.
        if (usageEvents.isEmpty()) {
            return
        }

        // Events are written to the cache before recycle, because recycle may reset them.
        // The URL is read once: one that goes after the check can't leave the request without it.
        val url = usageUrl
        if (url == null || !isNetworkAvailable()) {
            // No network.  Cache these events until later.
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
            return
        }

        // Upload to the service.
        val req = Request.Builder()
                .url(url)
                .header("Content-Encoding", "deflate")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflatedBytes))
                .build()
        startingUpload()
        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(req), object : Callback {
            override fun onFailure(call: Call, throwable: IOException) {
                finishedUpload()

                // Cache these events until the network is available again.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                finishedUpload()
                // If response.isSuccessful is false, the batch is cached as it is on failure. Events are
                // recycled either way, but only after caching.
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                }
                // contentLength returns -1 when unknown, and the clamp turns that into 0; a
                // 512-byte request with an unknown response length adds 512.
                val requestBytes = Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                val responseBytes = Math.max(0L, response.body()?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(requestBytes + responseBytes)
                UsageEvent.recycle(usageEvents)
                response.body()?.close()
            }
        })
    }

    /**
     * The file is opened in append mode, and each call writes its events back to back followed by
     * one newline, so every batch becomes one line; readValues must parse that format.
     */
    @Synchronized protected fun addToCache(usageEvents: List<UsageEvent>) {
        FileOutputStream(usageCacheFile, true).use { os ->
            for (event in usageEvents) {
                serialize(event, os)
            }
            os.write('\n'.toInt())
        }
    }

    @Synchronized fun getAndEmptyCache(): List<UsageEvent> {
        var events: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            // The file is deleted only after readValues returns; if reading throws, the file stays
            // and the exception propagates.
            FileInputStream(usageCacheFile).use({ inputStream ->
                events = readValues(inputStream).toList()
                usageCacheFile.delete()
            })
        }
        return events
    }

    // subclass should override
    open val udid: String?
        get() = null

    open val sessionId: String?
        get() = null

    open val userId: Long
        get() = 0

    open val appMode: String?
        get() = null


    open val activatedVersion: String?
        get() = null

    open val runningExperiments: String?
        get() = null

    open val contentGuideEdition: String?
        get() = null

    open val usageUrl: String?
        get() = null

    /**
     * The default reports the network as always available.
     */
    protected open fun isNetworkAvailable(): Boolean {
        return true
    }

    /**
     * The cache read, deflate and upload all run on an IO thread, off the caller's thread.
     */
    fun networkBecameAvailable() {
        if (isNetworkAvailable()) {
            Observable.just(null)
                    .subscribeOn(Schedulers.io()).map { getAndEmptyCache() }
                    .map { events -> deflate(events) }
                    .subscribe { result -> upload(result.first, result.second) }
        }
    }

    open fun startingUpload() {}

    open fun finishedUpload() {}

    open val networkOperatorName: String?
        get() = null

    open val network: String?
        get() = null

    companion object {

        var GROUPING_TIME = 1000
            private set

        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, debug: Boolean): String {
            // Example: ("4.2", 1234, true) gives "4.2-1234d", and with debug false gives
            // "4.2-1234".
            return "$versionName-$buildNumber${if (debug) "d" else ""}"
        }
    }
}
