package flipboard.service

import android.content.SharedPreferences

/**
 * Created on first access, so the app context must exist by then.
 */
val globalSharedPrefs: SharedPreferences by lazy { FlipboardManager.getAppContext().getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE) }
