package flipboard.service

import net.hockeyapp.android.CrashManagerListener

/**
 * Adds the app's state to crash reports: the recent breadcrumbs and network URLs.
 */
open class FlCrashListener : CrashManagerListener() {
    override fun getDescription(): String {
        val manager = FlipboardManager.instance
        val breadcrumbs = synchronized(manager.breadcrumbs) { manager.breadcrumbs.toList() }
        return "breadcrumbs: " + breadcrumbs.joinToString(", ") +
                "\nnetwork: " + FlipboardManager.getCrashReporter().getNetworkUrls().joinToString(", ")
    }
}
