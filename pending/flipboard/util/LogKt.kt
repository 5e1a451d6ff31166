@file:JvmName("LogKt")

package flipboard.util

import android.content.SharedPreferences
import flipboard.app.FlipboardApplicationHelper

/**
 * The "logs" preferences open on first use; mode 0 is private.
 */
private val logPrefsLazy = lazy {
    FlipboardApplicationHelper.getAppContext().getSharedPreferences("logs", 0)
}
val logPrefs: SharedPreferences
    get() = logPrefsLazy.value
