package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates as the user's locale writes them. */
object TimeUtil {
    @JvmStatic
    fun formatDate(context: Context, timeMs: Long): CharSequence =
            DateUtils.formatDateTime(context, timeMs, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
}
