package flipboard.util

import android.app.Activity
import android.net.Uri

import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * "Flip it" referrals: a Play Store install that came from a flipboard: link (kept as the
 * lengthened URL) opens that link on the first launch.
 */
object FlipItUtil {
    private const val SCHEME = "flipboard"

    @JvmStatic
    fun isFlipItResponse(response: LengthenURLResponse?): Boolean =
            response != null && response.success && response.result != null && Uri.parse(response.result).scheme == SCHEME

    @JvmStatic
    fun openFlipIt(activity: Activity, url: String?, navFrom: String, extras: Any?) {
        if (url != null) {
            FlipboardUrlHandler.handleUrl(activity, Uri.parse(url), navFrom, extras)
        }
    }
}
