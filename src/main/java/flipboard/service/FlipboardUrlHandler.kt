package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedSectionLink
import flipboard.model.Invite
import flipboard.util.ActivityUtil

/**
 * Opens `flipboard://` links inside the app: a section link (`flipboard://section/<remoteid>` or
 * `flipboard://showSection/<remoteid>`) opens that section, with the invite to contribute its
 * `inviteToken` carries; other links relaunch the app. Other URLs are left to the caller.
 */
object FlipboardUrlHandler {
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String, extras: Any?): Boolean {
        if (uri.scheme != "flipboard") {
            return false
        }
        val sectionId = uri.path?.trim('/')
        val intent = if ((uri.host == "section" || uri.host == "showSection") && !sectionId.isNullOrEmpty()) {
            uri.getQueryParameter("inviteToken")?.let { token ->
                val link = FeedSectionLink().apply { remoteid = sectionId; type = "magazine" }
                FlipboardManager.instance.getSectionRegistry().sectionFor(link).pendingInvite =
                        Invite().apply { inviteToken = token; authorDisplayName = uri.getQueryParameter("from") }
            }
            ActivityUtil.getSectionIntent(context, sectionId, navFrom)
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.setData(uri) ?: return false
        }
        intent.putExtra("flipboard_nav_from", navFrom)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
