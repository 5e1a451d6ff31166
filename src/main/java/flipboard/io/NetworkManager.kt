/*
 * Tracks whether the device is online and hands out one shared OkHttp client, built on first use
 * with 30-second connect and read timeouts. The first addObserver call, and any later one made
 * while the app context differs from the stored one, records the current state and registers a
 * connectivity broadcast receiver. The receiver then notifies every observer only when the
 * connected flag differs from the last one seen.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Observer
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Connectivity state (observers hear `(manager, connected, null)` on each change) and the shared
 * OkHttp client every network call of the app goes through.
 */
object NetworkManager {
    @JvmField
    val instance: NetworkManager = this

    private val observers = CopyOnWriteArrayList<Observer<NetworkManager, Boolean, Boolean>>()
    @Volatile
    private var lastConnected: Boolean? = null
    private var receiverContext: Context? = null

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connected = isConnected()
            // Repeated broadcasts with an unchanged state are dropped: going from false to true
            // notifies, but true followed by true does not.
            if (connected != lastConnected) {
                lastConnected = connected
                for (observer in observers) {
                    observer.notify(this@NetworkManager, connected, null)
                }
            }
        }
    }

    @JvmStatic
    fun getHttpClient(): OkHttpClient = client

    @JvmStatic
    fun newRequestBuilder(): Request.Builder = Request.Builder()

    @JvmStatic
    fun isConnected(): Boolean {
        // A missing connectivity service or no active network both count as offline.
        val manager = FlipboardManager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected ?: false
    }

    /** "always", "wifi" or "ondemand" (sections are only fetched when asked). */
    @JvmStatic
    fun syncMode(): String = FlipboardManager.instance.sharedPrefs.getString("sync_mode", "always") ?: "always"

    /**
     * Synchronized so that the context check and the registration run as one step, and two
     * concurrent calls cannot both register the receiver; the copy-on-write list lets the receiver
     * iterate while observers come and go.
     */
    @Synchronized
    fun addObserver(observer: Observer<NetworkManager, Boolean, Boolean>) {
        observers.add(observer)
        val context = FlipboardManager.getAppContext()
        if (receiverContext !== context) {
            receiverContext = context
            lastConnected = isConnected()
            context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    fun removeObserver(observer: Observer<NetworkManager, Boolean, Boolean>) {
        // The receiver stays registered after the last observer is removed.
        observers.remove(observer)
    }
}
