/*
 * Central singleton for app-wide facts and settings: version strings, device and screen
 * diagnostics, tablet or phone mode, flip orientation, page templates and preference migration.
 * Most members read resources through FlipboardApplication.instance, so the application object
 * must exist before they are used. Preferences come from globalSharedPrefs, but
 * checkVersionUpgrade writes to FlipboardManager.instance.sharedPrefs. Values declared by lazy,
 * such as isTablet, availableTemplates, screenInches, appVersion and reportBugEnabled, are
 * computed on first access and then kept for the life of the process. The init block runs once,
 * when the object is first touched.
 */
package flipboard.app

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.DisplayMetrics
import android.util.Log

import com.squareup.leakcanary.RefWatcher

import flipboard.activities.FLPreferenceFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipTransitionViews
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.subscribeOnComputation

import java.io.BufferedReader
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale

import rx.Observable

object FlipboardApplicationHelper {
    val APP_VERSION_CODE = 1

    var externalBeta = false
    /**
     * Key that recordInstallSource writes the formatted version under; once present, that
     * first-launch step is not repeated.
     */
    const val installedVersionKey = "installed_version"

    internal val wasEverExternalBetaKey = "was_ever_external_beta"

    /**
     * Fixed at false, so the init block never starts a trace.
     */
    internal val methodTracingEnabled = false
    var isReady = true

    /**
     * Resolved on each access rather than stored, so it follows whatever
     * FlipboardApplication.instance currently holds.
     */
    val appContext: FlipboardApplication
        get() = FlipboardApplication.instance
    val appResources: Resources
        get() = appContext.resources
    val appAssets: AssetManager
        get() = appContext.assets
    val versionName: String
        get() = "4.0.10"
    /**
     * Same text as versionName; nothing is appended.
     */
    val versionString: String
        get() = "$versionName"
    val versionCode: Int
        get() = 4184
    /**
     * Release name and API level joined by a slash, for example "10/29".
     */
    val systemVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
    val deviceModel: String
        get() = Build.MANUFACTURER + "," + Build.MODEL
    /**
     * Starts at 0 and is returned as is by getMinorVersionCode.
     */
    internal var minorVersionCode = 0
    internal var buildNumber = 0

    /**
     * Set back to 0 by resetSessionStartTime.
     */
    var sessionStartTime: Long = 0
    /**
     * The !! throws if the application has not yet set its handler; uiThread has the same
     * requirement for mainThread.
     */
    val handler: Handler get() = FlipboardApplication.instance.handler!!
    val uiThread: Thread get() = FlipboardApplication.instance.mainThread!!
    /**
     * While this is null, watchForLeaks watches nothing and returns null.
     */
    internal var refWatcher: RefWatcher? = null

    internal var unusedFlag = false

    /**
     * Tracing starts only when methodTracingEnabled is true; StopMethodTracing
     * calls stopMethodTracing to end this trace.
     */
    init {
        if (methodTracingEnabled) {
            Debug.startMethodTracing("20sec")
        }

        // Subscribes an empty Observable on the computation scheduler from a background thread
        (object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any? {
                return Observable.empty<Any>().subscribeOnComputation().subscribe()
            }
        }).execute()
    }

    /**
     * Applies only if pref_font_size exists. Its string is a percentage, and scaledDensity is
     * rounded to the nearest eighth: 115 with density 2.0 gives 1.15*2*8 = 18.4, which rounds to
     * 18, and 18/8 = 2.25. A non-numeric value throws NumberFormatException. The change is made on
     * the shared DisplayMetrics, so later sp conversions through appResources use it.
     */
    fun applyFontScale() {
        val globalSharedPreferences = globalSharedPrefs
        if (globalSharedPreferences.contains("pref_font_size")) {
            val fontSize = globalSharedPreferences.getString("pref_font_size", "100")!!.toInt()
            val displayMetrics = appResources.displayMetrics
            val scale = 8.0f
            displayMetrics.scaledDensity = Math
                    .round(fontSize / 100.0f * displayMetrics.density * scale) / scale
        }
    }

    /**
     * Builds a comma-separated diagnostic line with CPU count, heap, disk, cpu0 frequencies and
     * total RAM. Any unreadable sysfs file shows as "unknown" through readFirstLine.
     */
    fun getDeviceInfo(): String {
        val internalStats = StatFs("/data")
        val blockSize = internalStats.blockSizeLong
        val totalBytes = internalStats.blockCountLong * blockSize
        val availBytes = totalBytes - internalStats.freeBlocksLong * blockSize

        val runtime = Runtime.getRuntime()
        // Heap in use is allocated minus free, shown against the maximum the runtime may grow to.
        val memUsed = JavaUtil.formatBytes(runtime.totalMemory() - runtime.freeMemory())
        val memTotal = JavaUtil.formatBytes(runtime.maxMemory())

        val availString = JavaUtil.formatBytes(availBytes)
        val totalString = JavaUtil.formatBytes(totalBytes)

        val s = StringBuilder()
        s.append("cpus=").append(runtime.availableProcessors())
        s.append(",mem=").append(memUsed).append("/").append(memTotal)
        s.append(",disk=").append(availString).append("/").append(totalString)
        s.append(",cpufreq(min,max,cur)=")
        val cpuinfoMinFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"
        val cpuinfoMaxFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"
        val scalingCurFreq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"
        s.append(readFirstLine(cpuinfoMinFreq)).append(",").append(readFirstLine(cpuinfoMaxFreq)).append(",").append(readFirstLine(scalingCurFreq))
        s.append(",MemTotal=")
        // -1 means /proc/meminfo has not been read yet. After the first call the value is reused,
        // and it stays 0 if the line could not be parsed.
        if (totalMemoryBytes < 0) {
            // Spaces are removed and the text lowercased before parsing: "MemTotal:  3891244 kB"
            // becomes "memtotal:3891244kb", so 3891244 KB times 1024 gives 3984633856 bytes.
            val line = readFirstLine("/proc/meminfo").replace(" ".toRegex(), "").toLowerCase()
            var totalBytes = 0L
            var index = line.indexOf("memtotal:")
            var kbIndex = line.indexOf("kb")
            if (index >= 0 && kbIndex >= 0) {
                val totalkb = java.lang.Long.valueOf(line.substring(index + "memtotal:".length, kbIndex))
                totalBytes = totalkb * 1024
            }
            totalMemoryBytes = totalBytes
        }
        s.append(totalMemoryBytes)
        return s.toString()
    }

    private var totalMemoryBytes = -1L

    /**
     * Returns the first line of the file, or "unknown" if opening or reading throws.
     */
    private fun readFirstLine(path: String): String {
        try {
            val fileReader = FileReader(path)
            val bufferedReader = BufferedReader(fileReader)
            val line = bufferedReader.readLine()
            // A failure while closing is ignored, so a line that was already read is still
            // returned.
            try {
                bufferedReader.close()
                fileReader.close()
            } catch (e: Exception) {
                // don't care
            }

            return line
        } catch (e: Exception) {
            return "unknown"
        }
    }

    /**
     * Screen size buckets and densities without a name fall back to their raw number. For example,
     * densityDpi 480 is reported as "density=480", while 320 is reported as "xhigh".
     */
    fun getScreenInfo(): String {
        val displayMetrics = appResources.displayMetrics
        val diagonal = getDiagonalInches(displayMetrics)
        var density: String
        val screenLayoutSize = appResources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        var screenLayout: String
        when (screenLayoutSize) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> screenLayout = "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> screenLayout = "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> screenLayout = "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> screenLayout = "xlarge"
            else -> screenLayout = (appResources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).toString()
        }
        when (displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> density = "low"
            DisplayMetrics.DENSITY_MEDIUM -> density = "medium"
            DisplayMetrics.DENSITY_TV -> density = "tv"
            DisplayMetrics.DENSITY_HIGH -> density = "high"
            DisplayMetrics.DENSITY_XHIGH -> density = "xhigh"
            else -> density = displayMetrics.densityDpi.toString()
        }
        return "size=" + screenLayout + "," + diagonal + "," +
                displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + ",density=" + density +
                "," + displayMetrics.xdpi + "x" + displayMetrics.ydpi + ",densityDpi=" + displayMetrics.densityDpi + ",density=" + displayMetrics.density + ",scaledDensity=" + displayMetrics.scaledDensity
    }

    /**
     * Defaults to 1 when no count has been stored.
     */
    val launchCount: Int
        get() = globalSharedPrefs.getInt("launchCount", 1)

    /**
     * Runs two independent checks. A change in versionName resets currentVersionLaunchCount to 1.
     * If the new version also parses higher than app_version_value (or
     * FLPreferenceFragment.APP_VERSION_DEFAULT when absent), that value is removed and
     * onVersionUpgraded is called. A change in versionName plus versionCode resets
     * update_alert_count to 0.
     */
    fun checkVersionUpgrade() {
        val lastLaunched = globalSharedPrefs.getString("lastLaunchedVersion", null)
        // On the very first launch the stored value is null, so this branch runs.
        if (versionName != lastLaunched) {
            FlipboardManager.instance.sharedPrefs.edit().putString("lastLaunchedVersion", versionName).putInt("currentVersionLaunchCount", 1).apply()
            val buildVersion = FlipboardManager.instance.parseVersion(versionName)
            val updateAlertBuildVersion = FlipboardManager.instance.parseVersion(FlipboardManager.instance.sharedPrefs.getString("app_version_value", FLPreferenceFragment.APP_VERSION_DEFAULT))
            if (buildVersion > updateAlertBuildVersion) {
                FlipboardManager.instance.sharedPrefs.edit().remove("app_version_value").apply()
                FlipboardManager.instance.onVersionUpgraded()
            }
        }
        val lastLaunchedMinor = globalSharedPrefs.getString("lastLaunchedMinorVersion", null)
        // With the values above this is "4.0.10.4184".
        val minorVersionString = "$versionName.$versionCode"
        if (minorVersionString != lastLaunchedMinor) {
            FlipboardManager.instance.sharedPrefs.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", minorVersionString).apply()
        }
    }

    fun getMinorVersionCode(): Int {
        return minorVersionCode
    }

    fun getBuildNumber(): Int {
        return buildNumber
    }

    /**
     * Synchronized so concurrent callers compute cutoffMillis only once. A value of 0 means not
     * yet computed. If the build date is missing, "unknown" or fails to parse as "yyyy-MM-dd
     * HH:mm, Z", defaultCutoffMillis is used instead. Either way the result is cached.
     */
    @Synchronized
    fun hasPassedCutoff(): Boolean {
        val timeNow = System.currentTimeMillis()
        if (cutoffMillis == 0L) {
            val buildDate = AndroidUtil.getBuildDate(appContext)
            if (buildDate != null && buildDate != "unknown") {
                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm, Z")
                    // 86400000 ms is 24 hours, so the cutoff falls one day before the build time.
                    cutoffMillis = dateFormat.parse(buildDate).time - 86400000
                } catch (ignored: ParseException) {
                    FlipboardActivity.log.errorThrowable(ignored)
                }

            }
            if (cutoffMillis == 0L) {
                cutoffMillis = defaultCutoffMillis
            }
        }
        return timeNow > cutoffMillis
    }

    private val defaultCutoffMillis = 1354320000000L
    private var cutoffMillis = 0L

    /**
     * For example "4.0.10/4184," followed by FlipboardManager's suffix; it is fixed after the
     * first read.
     */
    val appVersion: String by lazy {
        versionName + "/" + versionCode + "," + FlipboardManager.instance.getVersionSuffix()
    }

    fun resetSessionStartTime() {
        sessionStartTime = 0
    }

    /**
     * Measured once, from the display metrics at first access.
     */
    val screenInches: Float by lazy {
        val displayMetrics = appResources.displayMetrics
        getDiagonalInches(displayMetrics)
    }

    /**
     * Fixed for the process, so changing application_mode or pref_app_mode afterwards has no
     * effect until the app starts again.
     */
    val isTablet: Boolean by lazy {
        checkTabletFeature()
    }

    val isPhone: Boolean
        get() = !isTablet

    /**
     * Mode 1 forces tablet, mode 2 defers to a boolean resource, and any other mode means phone.
     * The legacy int key application_mode takes precedence over the string pref_app_mode. The
     * Google TV system feature overrides all of these and returns true.
     */
    private fun checkTabletFeature(): Boolean {
        val appMode = if (globalSharedPrefs.contains("application_mode")) {
            globalSharedPrefs.getInt("application_mode", 2)
        } else {
            // Values above 2 are clamped, so "5" behaves like 2, the resource-decided mode.
            Math.min(2, globalSharedPrefs.getString("pref_app_mode", "2")!!.toInt())
        }
        var tablet = appMode == 1
        if (appMode == 2) {
            tablet = appResources.getBoolean(2131755012)
        }
        try {
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                return true
            }
        } catch (e: Exception) {
            // fall back to the app mode setting
        }

        return tablet
    }

    /**
     * Converts pixels to dips using the physical xdpi and ydpi rather than density, then swaps so
     * width is the shorter side. For example, 1920x1080 at 440 dpi gives 698 and 392, which are
     * swapped to 392 wide by 698 high before the templates are looked up.
     */
    val availableTemplates: List<SectionPageTemplate> by lazy {
        val displayMetrics = appResources.displayMetrics
        var widthDips = (displayMetrics.widthPixels / displayMetrics.xdpi * 160).toInt()
        var heightDips = (displayMetrics.heightPixels / displayMetrics.ydpi * 160).toInt()

        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            val d = widthDips
            widthDips = heightDips
            heightDips = d
        }
        SectionPageTemplates.getTemplates(widthDips, heightDips)
    }

    /**
     * Recomputed on each read. Option 2, the default, is portrait only on a phone currently held
     * in portrait; 1 is never portrait; any other value, such as 0, is always portrait.
     */
    val isFlipPortrait: Boolean
        get() {
            val isPortrait: Boolean
            val option = globalSharedPrefs.getString("pref_key_flip_orientation", "2")!!.toInt()
            if (2 == option) {
                isPortrait = !isTablet && Configuration.ORIENTATION_PORTRAIT == appResources.configuration.orientation
            } else if (1 == option) {
                isPortrait = false
            } else {
                isPortrait = true
            }
            return isPortrait
        }

    val deviceClass: String
        get() = if (isTablet) "apad" else "aphone"

    /**
     * Case-insensitive match that returns the first template with that name, or null. The first
     * call triggers availableTemplates.
     */
    fun findTemplate(name: String): SectionPageTemplate? =
            availableTemplates.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Forces the US locale on tablets when the system language is written right to left
     */
    fun applyRtlLocale() {
        // Phones are left unchanged. On tablets this replaces both the process default locale and
        // the shared resource configuration, so later lookups resolve US resources. "iw" is Java's
        // legacy code for Hebrew.
        if (isTablet) {
            val language = appResources.configuration.locale.language
            if ("iw" == language || "ar" == language || "fa" == language || "ur" == language) {
                Locale.setDefault(Locale.US)
                val configuration = appResources.configuration
                configuration.setLocale(Locale.US)
                appResources.updateConfiguration(configuration, appResources.displayMetrics)
            }
        }
    }

    /**
     * Builds a fresh Params from current resources and settings on each call. reverse is always
     * false, and flipPortrait reflects isFlipPortrait at the moment of the call.
     */
    fun buildFlipParams(): FlipTransitionViews.Params {
        val params = FlipTransitionViews.Params()
        params.statusBarColor = ContextCompat.getColor(appContext, R.color.status_bar_bg)
        params.transitionFromText = appContext.getString(R.string.reading_view_transition_from)
        params.transitionToText = appContext.getString(R.string.reading_view_transition_to)
        params.topShadow = getDrawable(R.drawable.article_view_top_shadow)
        params.tapOverlay = getDrawable(R.drawable.reading_view_tapto_overlay)
        params.tapToTurnText = appContext.getString(R.string.tap_to_turn)
        params.readingFromText = appContext.getString(R.string.reading_from)

        params.shareBarHeight = appResources.getDimensionPixelSize(R.dimen.flipping_share_bar_height)
        params.flipSetting = FlipboardManager.instance.getFlipSetting()
        params.reverse = false
        params.flipPortrait = isFlipPortrait
        return params
    }

    /**
     * Passes a null theme, so drawables resolve without theme attributes.
     */
    private fun getDrawable(id: Int): Drawable? {
        return ResourcesCompat.getDrawable(appResources, id, null)
    }

    /**
     * True only if some launcher activity's package name contains "flipboard.internal". Any
     * exception during the query leaves it false. The result is cached for the process.
     */
    val reportBugEnabled: Boolean by lazy {
        var enabled = false
        try {
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            val apps = appContext.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
                    .map { it.activityInfo.applicationInfo }
            enabled = apps.filter { it.packageName.contains("flipboard.internal") }.any()
        } catch (e: Exception) {
            // treated as disabled
        }
        enabled
    }

    /**
     * Applies Pythagoras to the physical inches. At 1080x1920 and 440 dpi, the sides are 2.45 and
     * 4.36 inches, giving a diagonal of about 5.0.
     */
    fun getDiagonalInches(metrics: DisplayMetrics): Float {
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()).toFloat()
    }

    /**
     * The alarm is set before System.exit so that the relaunch outlives this process, firing about
     * 100 ms later. CLEAR_TASK starts a fresh task, and FLAG_CANCEL_CURRENT replaces any earlier
     * pending intent with request code 0.
     */
    fun restartApp(activity: Activity, restartIntent: Intent) {
        restartIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pi = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alm = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi)
        activity.moveTaskToBack(true)
        System.exit(0)
    }

    /*
        On first launch of a flavor other than "internal" and "store", remember the installed
        version and start the upgrade.
     */
    internal fun recordInstallSource(preferences: SharedPreferences) {
        if (preferences.contains(installedVersionKey) == false) {
            if ("store" != "internal" && "store" != "store") {
                val upgradableVersion = Format.format(FlipboardManager.instance.getVersionFormat(), "store")
                preferences.edit().putString(installedVersionKey, upgradableVersion).apply()
                FlipboardManager.instance.upgradePlatform()
            }
        }
    }

    /**
     * retainAll in tryUpgradePreferences shrinks this shared set in place, so each later call can
     * only handle keys that survived every earlier call.
     */
    private val upgradableSettingKeys = HashSet<String>(
            listOf("application_mode", "font_size", "flip_orientation"))

    /**
     * Moves the legacy int settings to string preferences under new keys and deletes the old keys.
     * For example, font_size 120 becomes pref_font_size "120". All edits go through one editor and
     * are applied asynchronously at the end.
     */
    fun tryUpgradePreferences(prefs: SharedPreferences) {
        val allPrefs = prefs.all
        upgradableSettingKeys.retainAll(allPrefs.keys)
        Log.d("FlipboardApplication", "NewSettingsFragment.tryUpgradePreferences - Upgrading ${upgradableSettingKeys.size} preference(s).")
        val editor = prefs.edit()

        for (key in upgradableSettingKeys) {
            when (key) {
                "application_mode" -> {
                    editor.putString("pref_app_mode", prefs.getInt(key, 2).toString())
                            .remove(key)
                }
                "font_size" -> {
                    editor.putString("pref_font_size", prefs.getInt(key, 100).toString())
                            .remove(key)
                }
                "flip_orientation" -> {
                    editor.putString("pref_key_flip_orientation", prefs.getInt(key, 2).toString())
                            .remove(key)
                }
            }
        }

        editor.apply()
    }

    /**
     * Returns Unit after handing obj to the watcher, or null when no watcher is set.
     */
    fun watchForLeaks(obj: Any): Unit? {
        return if (refWatcher != null) {
            refWatcher!!.watch(obj)
        } else {
            null
        }
    }
}
