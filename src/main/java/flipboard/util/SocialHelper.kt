package flipboard.util

import android.app.Activity
import android.content.Intent
import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Social actions on items and sections: sharing, the web page, saving for later, removing,
 * magazine invites.
 */
object SocialHelper {

    private fun send(activity: Activity, subject: String?, text: String?) {
        if (text == null) {
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, subject))
    }

    /** Shares the item's link and title through another app. */
    @JvmStatic
    fun shareItem(activity: Activity, anchor: View?, section: Section, item: FeedItem, navFrom: String) {
        send(activity, item.title ?: section.getTitle(), item.sourceURL)
    }

    @JvmStatic
    fun shareLink(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        shareItem(activity, null, section, item, navFrom)
    }

    /** Shares a section-link item (a section's page). */
    @JvmStatic
    fun shareSectionItem(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        shareItem(activity, null, section, item, navFrom)
    }

    @JvmStatic
    fun viewOnWeb(activity: Activity, item: FeedItem) {
        FlipboardUtil.openUrl(activity, item.sourceURL)
    }

    /** Drops the item from the user's sections. */
    @JvmStatic
    fun removeItem(activity: Activity, item: FeedItem, section: Section) {
        FlipboardManager.instance.getUser().removeItem(item)
    }

    /** Hands the item's link to the user's read-later service app. */
    @JvmStatic
    fun saveForLater(activity: Activity, item: FeedItem) {
        val service = FlipboardManager.instance.getUser().readLaterService() ?: return
        send(activity, service.displayName(), item.sourceURL)
    }

    /** Sends the magazine's invite link, signed by the sender. */
    @JvmStatic
    fun sendInvite(activity: Activity, senderName: String?, title: String, url: String?, token: String?) {
        val text = if (url == null) null else listOfNotNull(senderName, title, url).joinToString("\n")
        send(activity, title, text)
    }
}
