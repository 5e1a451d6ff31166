/*
 * Builds the Retrofit FlintNetwork service for the ad server, on an OkHttp client that adds device
 * and user data to every request. USER_DATA_PROVIDER rewrites each request's URL with query
 * parameters and sets the User-Agent header. CRASH_LOGGER then records the URL with the crash
 * reporter and passes the request on. The advertising id and limit-ad-tracking flag are fetched
 * inside the interceptor and cached in private fields that all requests share. The service is
 * created on first access to client, which is also when the base URL is read from preferences.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FLPreferenceFragment
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Log
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

object FlintClient {

    val USER_DATA_PROVIDER = Interceptor { chain ->
        val url = chain.request().url().newBuilder().apply {
            val id = FlipboardManager.instance.getUser().uid
            addQueryParameter("device", FlipboardManager.instance.getDeviceId())
            addQueryParameter("user_id", id)
            addQueryParameter("model", FlipboardManager.instance.getModel())
            addQueryParameter("ver", FlipboardManager.instance.getAppVersion())

            // The preference falls back to a resource default; when true, the server is sent
            // disable_budgeting=true.
            if (FlipboardManager.instance.sharedPrefs.getBoolean("disable_ad_budgeting", FlipboardManager.getAppResources().getBoolean(R.bool.disable_ad_budgeting_default))) {
                addQueryParameter("disable_budgeting", "true")
            }
            // The id lookup is retried on each request until it succeeds or has failed three
            // times. A success is cached, so later requests skip the lookup.
            if (advertisingId == null && advertisingIdRetries < 3) {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.getAppContext())
                    advertisingId = info.getId()
                    limitAdTracking = info.isLimitAdTrackingEnabled()
                } catch (e: Exception) {
                    Log.main.warnThrowable(e)
                    advertisingIdRetries++
                }

            }
            // The advertising parameters are added only once an id is known, so requests made
            // before that go without them.
            if (advertisingId != null) {
                addQueryParameter("advertising_id", advertisingId)
                addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }
        }.build()


        val builder = chain.request().newBuilder().url(url)
        val userAgentPair = AndroidUtil.getDefaultUserAgent(FlipboardManager.getAppContext())
        // When the pair's second value is true, an unwanted usage event is logged; the request
        // still goes ahead.
        if (userAgentPair.second) {
            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified")
        }


        val userAgent = userAgentPair.first
        // Without a default user agent, the request keeps whatever User-Agent it already had.
        if (userAgent != null) {
            builder.header("User-Agent", FlipboardUtil.buildUserAgent(userAgent))
        } else {
            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "defaultUserAgent_null")
        }

        chain.proceed(builder.build())
    }

    val CRASH_LOGGER = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.getCrashReporter().trackNetworkUrl(request.url().toString())
        chain.proceed(request)
    }


    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    private var advertisingIdRetries: Int = 0

    val client by lazy {
        val client = NetworkManager.getHttpClient().newBuilder().apply {
            // USER_DATA_PROVIDER runs before CRASH_LOGGER, so the crash reporter sees the URL with
            // the added query parameters.
            interceptors().add(USER_DATA_PROVIDER)
            interceptors().add(CRASH_LOGGER)
        }.build()
        Retrofit.Builder().apply {
            addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            client(client)
            // Retrofit resolves relative paths against a base URL ending in a slash, so one is
            // added: "ads/v1" becomes "ads/v1/". The preference is read only once, so later
            // changes are not picked up by this client.
            baseUrl(FlipboardManager.instance.sharedPrefs.getString("adserver_baseurl", FLPreferenceFragment.getAdServerBaseUrlDefault())!!.run {
                if (!this.endsWith("/")) "$this/" else this
            })
            addConverterFactory(JsonConverter())
        }.build().create(FlintNetwork::class.java)
    }
}
