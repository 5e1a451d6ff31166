package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Decides when to ask for a rating: after enough flips with no crash in between, and not again
 * within [RATE_ME_INTERVAL_MS] of the last time the card was shown.
 */
object HappyUser {
    /** Written by the screen that shows the rate-me card: the app version and time it was shown. */
    const val KEY_LAST_VERSION = "rate_me_last_version"
    const val KEY_LAST_TIME = "rate_me_last_time"
    private const val KEY_FLIPS = "happy_user_flips"
    private const val FLIPS_NEEDED = 100
    private const val RATE_ME_INTERVAL_MS = 90L * 24 * 60 * 60 * 1000

    @JvmStatic
    fun shouldShowRateMe(): Boolean {
        val prefs = FlipboardManager.instance.sharedPrefs
        val lastShown = prefs.getLong(KEY_LAST_TIME, 0)
        return prefs.getInt(KEY_FLIPS, 0) >= FLIPS_NEEDED && System.currentTimeMillis() - lastShown >= RATE_ME_INTERVAL_MS
    }

    @JvmStatic
    fun recordFlip() {
        val prefs = FlipboardManager.instance.sharedPrefs
        prefs.edit().putInt(KEY_FLIPS, prefs.getInt(KEY_FLIPS, 0) + 1).apply()
    }

    /** A crash makes the user unhappy: counting starts again. Written at once, the process is dying. */
    @JvmStatic
    fun onCrash() {
        FlipboardManager.instance.sharedPrefs.edit().putInt(KEY_FLIPS, 0).commit()
    }
}
