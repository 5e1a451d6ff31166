package flipboard.service

import android.content.SharedPreferences
import flipboard.app.FlipboardApplicationHelper

/**
 * Read from the current application on each access, so the app context must exist by then.
 */
val globalSharedPrefs: SharedPreferences get() = FlipboardApplicationHelper.appContext.getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE)
