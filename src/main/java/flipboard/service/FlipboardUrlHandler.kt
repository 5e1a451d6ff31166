package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens `flipboard://` links inside the app (`flipboard://section/<remoteid>` opens the section
 * through the launcher); other URLs are left to the caller.
 */
object FlipboardUrlHandler {
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String, extras: Any?): Boolean {
        if (uri.scheme != "flipboard") {
            return false
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return false
        intent.data = uri
        intent.putExtra("flipboard_nav_from", navFrom)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
