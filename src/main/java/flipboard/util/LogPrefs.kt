package flipboard.util

import android.content.SharedPreferences
import flipboard.service.FlipboardManager

/**
 * The "logs" preferences open on first use; mode 0 is private.
 */
private val logPrefsLazy = lazy {
    FlipboardManager.getAppContext().getSharedPreferences("logs", 0)
}
val logPrefs: SharedPreferences
    get() = logPrefsLazy.value
