/*
 * Fetches URLs with OkHttp and returns bytes with their content type, either synchronously or as
 * Rx observables subscribed through subscribeOnIo. A shared client with a 32 MiB disk cache is
 * built lazily on first use. Its directory comes from the cache_location preference, falling back
 * from external to internal storage, and the unused location is wiped in the background. Callers
 * may pass their own client; FirebasePerfOkHttpClient performs each call, and IOExceptions become
 * null results.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.service.FlipboardManager
import flipboard.io.NetworkManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Action0

/**
 * Basic download support
 */
object Download {
    /**
     * Built on first access, which happens through clientWithCache or clearCache.
     */
    private val downloadCache: Cache by lazy {
        val application = FlipboardManager.getAppContext()
        val preferences = globalSharedPrefs

        // Attempt to find the preferred cache directory.
        // Fallback to using the secondary location if it doesn't exist/failed to create,
        // and the secondary location is available.
        var where = preferences.getString("cache_location", "external") ?: "external"
        // If the preferred external directory is missing or unreadable, internal storage is used
        // instead; a preference of internal never falls back.
        var file: File? = getDownloadDirectory(application, where)
        if (file == null && where == "external") {
            where = "internal"
            file = getDownloadDirectory(application, where)
        }
        // Clear the location that is not in use, asynchronously.
        Observable.empty<Any>().subscribeOnIo().doOnCompleted(Action0 {
            // Runs on completion of an empty observable subscribed through subscribeOnIo. It
            // clears the other location: external when internal is in use, otherwise internal. Any
            // exception is only printed.
            try {
                if (where == "internal") {
                    val externalLocation = getDownloadDirectory(application, "external")
                    JavaUtil.clearDirectory(externalLocation)
                } else {
                    val internalLocation = getDownloadDirectory(application, "internal")
                    JavaUtil.clearDirectory(internalLocation)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).subscribe()
        // 32 * 1024 * 1024 = 33,554,432 bytes.
        Cache(file, 32 * 1024 * 1024.toLong())
    }

    /**
     * Derived from the shared network client, so it keeps that client's settings and adds
     * UseCacheInterceptor and the download cache.
     */
    private val clientWithCache: OkHttpClient by lazy {
        val builder = NetworkManager.getHttpClient().newBuilder()
        builder.interceptors().add(UseCacheInterceptor())
        builder.addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
        builder.cache(downloadCache).build()
    }

    /**
     * External means the app's external files subdirectory, and only when it exists and is
     * readable. Internal means a private app directory, which getDir creates if needed. Any other
     * string yields null.
     */
    private fun getDownloadDirectory(context: Context, location: String): File? {
        if (location == "external") {
            val externalLocation = context.getExternalFilesDir("download-cache")
            if (externalLocation != null && externalLocation.canRead()) {
                return externalLocation
            }
        } else if (location == "internal") {
            return context.getDir("download-cache", Context.MODE_PRIVATE)
        }
        return null
    }

    /**
     * Same as the two-argument form but uses the shared cached client.
     */
    fun get(url: String): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subscribeOnIo().flatMap { urlString: String ->
            get(urlString, clientWithCache)
        }
    }

    /**
     * A null from getBytes hits the non-null assertion inside map, so a failed download arrives as
     * an error in the stream rather than as a value.
     */
    fun get(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subscribeOnIo().map { urlString: String ->
            getBytes(urlString, client)!!
        }
    }

    /**
     * Returns null when the request throws IOException, fails or has no body. The body is closed
     * after being read fully, and a failed response at once.
     */
    fun getBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var ret: Pair<ByteArray, String>? = null
        try {
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            val response = FirebasePerfOkHttpClient.execute(call)
            if (response.isSuccessful) {
                response.body()?.let {
                    val data = it.bytes()
                    // The string template turns a missing content type into the text "null" rather
                    // than a null value.
                    val contentType = "${it.contentType()}"
                    it.close()
                    ret = Pair(data, contentType)
                }
            } else {
                response.close()
            }
        } catch (e: IOException) {
            // just fail
            e.printStackTrace()
        }

        return ret
    }

    /**
     * Uses the shared cached client, so only responses already in the download cache can be
     * returned.
     */
    fun getBytesWithMediaType(url: String): Pair<ByteArray, MediaType>? {
        return getBytesWithMediaTypeAndClient(url, clientWithCache)
    }

    fun getBytesWithMediaTypeAndClient(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        var ret: Pair<ByteArray, MediaType>? = null
        try {
            // FORCE_CACHE answers from the cache only. A URL that is not cached comes back without
            // usable bytes, and the empty-data check then yields null.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()
            val call = client.newCall(request)
            val responseBody = FirebasePerfOkHttpClient.execute(call).body()
            if (responseBody != null) {
                val data = responseBody.bytes()
                responseBody.close()
                // An empty body gives null rather than an empty array.
                if (data != null && data.isNotEmpty()) {
                    ret = Pair(data, responseBody.contentType())
                }
            }
        } catch (e: IOException) {
            // just fail
            e.printStackTrace()
        }

        return ret
    }

    /**
     * Starts the download without blocking and bumps both counters once per successful result.
     * Results are delivered off the calling thread, so the shared counters are atomics.
     */
    fun download(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        get(url).subscribe(object : ObserverAdapter<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    /**
     * Returns the body unread and open, so the subscriber owns it and must close it. A failed call
     * emits null instead of an error.
     */
    fun fetchResponseBody(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable.just(url).subscribeOnIo().map { urlString: String ->
            var responseBody: ResponseBody?
            try {
                val request = Request.Builder().url(urlString).build()
                val call = client.newCall(request)
                responseBody = FirebasePerfOkHttpClient.execute(call).body()
            } catch (e: IOException) {
                e.printStackTrace()
                responseBody = null
            }
            responseBody
        }
    }

    /**
     * Removes every entry from the download cache; it forces the lazy cache into existence if it
     * is not built yet.
     */
    fun clearCache() {
        downloadCache.evictAll()
    }
}
