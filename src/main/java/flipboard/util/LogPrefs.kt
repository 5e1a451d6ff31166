package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager

/**
 * The "logs" preferences, private to the app, open on first use.
 */
private val logPrefsLazy = lazy {
    FlipboardManager.getAppContext().getSharedPreferences("logs", Context.MODE_PRIVATE)
}
val logPrefs: SharedPreferences
    get() = logPrefsLazy.value
