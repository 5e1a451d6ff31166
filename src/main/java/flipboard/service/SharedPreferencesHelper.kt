package flipboard.service

import android.content.SharedPreferences
import flipboard.app.FlipboardApplicationHelper

/**
 * Created on first access, so the app context must exist by then.
 */
val globalSharedPrefs: SharedPreferences by lazy { FlipboardApplicationHelper.appContext.getSharedPreferences("flipboard_settings", android.content.Context.MODE_PRIVATE) }
