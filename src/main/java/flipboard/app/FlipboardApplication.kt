/*
 * Application subclass that runs the process's one-time setup in onCreate and lets other threads
 * block until that setup is done. The constructor publishes the instance and a usage-manager
 * provider. onCreate then holds the companion lock while it registers JSON classes, starts SDKs
 * and logging, applies a saved locale override, and checks screen size and heap to clear isReady.
 * Still under the lock, it records launch data and wires flip, memory and JavaScript hooks through
 * FlipboardApplicationHelper. Only after all of that does it set initialized and wake callers of
 * waitForInitialization.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.SystemClock
import android.support.multidex.MultiDex
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.FacebookSdk
import com.flipboard.goldengate.JavaScriptBridge
import com.flipboard.goldengate.JsonSerializer
import com.squareup.leakcanary.LeakCanary

import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.ViewScreenshotCreator
import flipboard.json.JsonSerializationWrapper
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Load
import flipboard.util.Log

import java.util.Locale

import rx.functions.Action1
import rx.functions.Func0

class FlipboardApplication : Application() {

    var handler: Handler? = null
    var mainThread: Thread? = null

    /**
     * Runs at construction, before onCreate, so instance and the usage-manager provider exist for
     * anything touched during startup. The provider looks up FlipboardUsageManager.instance on
     * each call.
     */
    init {
        instance = this
        UsageEvent.getUsageManager = object : Func0<UsageManager> {
            override fun call(): UsageManager {
                return FlipboardUsageManager.instance
            }
        }
    }

    override fun onCreate() {
        handler = Handler()
        mainThread = Thread.currentThread()
        // The whole setup runs under lock, so a thread that calls waitForInitialization meanwhile
        // blocks at its synchronized entry and then finds initialized already true.
        synchronized(lock) {
            AndroidUtil.isTesting = false
            JsonSerializationWrapper.registerClasses(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)
            super.onCreate()

            with(FlipboardApplicationHelper) {
                // Start mark for sessionStartTime, which becomes the elapsed milliseconds spent in
                // the steps between here and its assignment.
                val afterForkTime = SystemClock.elapsedRealtime()
                FacebookSdk.sdkInitialize(appContext)

                Log.loadLogs()

                refWatcher = LeakCanary.install(appContext)

                recordInstallSource(globalSharedPrefs)
                // Applies a saved locale override, given as "lang" or "lang_COUNTRY", to the
                // default locale and the resources. With "fr" there is no underscore, so langIndex
                // becomes 2 and the string becomes "fr_FR", giving language "fr" and country "FR".
                // With "en_GB", langIndex is 2, giving language "en" and country "GB".
                globalSharedPrefs.getString("locale_override", null)?.let { localeString ->
                    Log.main.warn("overriding locale: %s", localeString)
                    var langIndex = localeString.indexOf('_', 0)
                    val localeStringFinalUpperCase =
                            if (langIndex < 0) {
                                // no country specified
                                langIndex = localeString.length
                                "${localeString}_${localeString.toUpperCase()}"
                            } else {
                                localeString
                            }
                    val lang = localeStringFinalUpperCase.substring(0, langIndex)
                    val country = localeStringFinalUpperCase.substring(langIndex + 1)
                    val locale = Locale(lang, country)
                    Locale.setDefault(locale)
                    val config = Configuration()
                    config.locale = locale
                    appContext.baseContext.resources.updateConfiguration(config, appContext.baseContext.resources.displayMetrics)
                }

                globalSharedPrefs.edit().putInt("analytics_tracker", 0).apply()

                tryUpgradePreferences(globalSharedPrefs)
                applyRtlLocale()

                if (methodTracingEnabled) {
                    FlipboardManager.postDelayed(Runnable { Debug.stopMethodTracing() }, 10000L)
                }

                val isExternalBeta = "store" == "play-beta"
                if (isExternalBeta) {
                    // set to remember that this was an external beta install
                    globalSharedPrefs.edit().putBoolean(wasEverExternalBetaKey, true).apply()
                }

                // Maps the size bits of screenLayout to one of the four size classes. An undefined
                // size counts as normal, so only a device that reports small is flagged below.
                val smallestScreenSize: Int = when (appResources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
                    Configuration.SCREENLAYOUT_SIZE_SMALL -> Configuration.SCREENLAYOUT_SIZE_SMALL
                    Configuration.SCREENLAYOUT_SIZE_NORMAL -> Configuration.SCREENLAYOUT_SIZE_NORMAL
                    Configuration.SCREENLAYOUT_SIZE_LARGE -> Configuration.SCREENLAYOUT_SIZE_LARGE
                    Configuration.SCREENLAYOUT_SIZE_XLARGE -> Configuration.SCREENLAYOUT_SIZE_XLARGE
                    else -> Configuration.SCREENLAYOUT_SIZE_NORMAL
                }

                if (smallestScreenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    Log.main.warn("screen size too small")
                    isReady = false
                }

                // The heap limit is 32 MiB. A 24 MiB heap, for example, logs "24 mB" and clears
                // isReady, the same as a small screen does. Neither check stops the rest of setup.
                if (Runtime.getRuntime().maxMemory() < (32 * 1024 * 1024)) {
                    Log.main.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
                    isReady = false
                }

                applyFontScale()

                // save time of first launch
                if (globalSharedPrefs.getLong("firstLaunchTime", 0) == 0L) {
                    // Runs only when the stored value is 0, which is also the default for a
                    // missing key, so the first launch time is kept on later launches.
                    globalSharedPrefs.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
                }
                val displayMetrics = appResources.displayMetrics
                minorVersionCode = displayMetrics.widthPixels
                buildNumber = displayMetrics.heightPixels
                checkVersionUpgrade()

                // Enabled only on Lollipop and later; any exception is printed and startup
                // continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            WebView.enableSlowWholeDocumentDraw()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // Routes the JavaScript bridge's JSON in both directions through
                // JsonSerializationWrapper, the same wrapper whose classes were registered at the
                // start of onCreate.
                JavaScriptBridge.setJsonSerializer(object : JsonSerializer {
                    override fun <T> toJson(stuff: T): String = JsonSerializationWrapper.toJson(stuff)

                    override fun <T> fromJson(json: String, type: Class<T>): T = JsonSerializationWrapper.fromJson(json, type)
                })
                // Each flipped page is forwarded to FlipboardManager. HappyUserFlipObserver
                // receives flip messages, and OutOfMemoryHandler is installed as Load's
                // outOfMemoryHandler.
                FlipUtil.addObserver { page -> FlipboardManager.instance.onPageFlipped(page) }
                FlipUtil.addMessageObserver(HappyUserFlipObserver)
                Load.outOfMemoryHandler = OutOfMemoryHandler

                sessionStartTime = SystemClock.elapsedRealtime() - afterForkTime
                unusedFlag = true
                ViewScreenshotCreator.errorHandler = Action1 { throwable: Throwable -> Log.main.warnThrowable(throwable) }

                // initialize adjust
                val context = appContext
                val environment = "production"
                val yourAppToken = "ADJUST_APP_TOKEN"
                val config = AdjustConfig(context, yourAppToken, environment)
                Adjust.onCreate(config)

                // Register activity lifecycle callbacks
                appContext.registerActivityLifecycleCallbacks(LifeCycleCallbacks())
            }

            // Set and announced only after the full setup, still inside the lock, so waiting
            // threads wake to a finished application.
            initialized = true
            lock.notifyAll()
        }
    }

    /**
     * Below Lollipop the runtime loads only the primary dex file, so MultiDex is installed here,
     * before code from secondary dex files runs. Lollipop and later load those files natively.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
    // Add FLAG_ACTIVITY_NEW_TASK here so it doesn't crash.
    override fun startActivity(intent: Intent) {
        // The exception is created but not thrown; it exists only to log the stack of the caller
        // that started the activity.
        val ex = RuntimeException("Activity started from application context")
        Log.main.warnThrowable(ex)
        Log.main.warn("Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    /**
     * Font scale and RTL locale are reapplied so they follow system changes made while the process
     * lives.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        with(FlipboardApplicationHelper) {
            applyFontScale()
            applyRtlLocale()
        }
    }

    companion object {

        lateinit var instance: FlipboardApplication
        private val lock = Object()
        private var initialized = false

        /**
         * Returns at once when setup is done. Otherwise it waits on lock for at most 5000 ms and
         * returns on timeout or interrupt anyway, so callers cannot assume setup finished. An
         * interrupt is printed and swallowed.
         */
        @JvmStatic
        fun waitForInitialization() {
            synchronized(lock) {
                if (!initialized) {
                    try {
                        lock.wait(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
