/*
 * Tells whether Messenger is installed and sends an item's link to it as plain text, the subject
 * being the item title or else the section title.
 */
package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/**
 * Shares an item's link through Facebook Messenger when it is installed.
 */
object FacebookMessengerProxy {
    private const val PACKAGE = "com.facebook.orca"

    val isInstalled: Boolean
        get() = try {
            // A missing package throws NameNotFoundException, read as not installed.
            FlipboardManager.getAppContext().packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun shareItem(section: Section, item: FeedItem) {
        // NEW_TASK because the activity starts from the application context, not an activity.
        val intent = Intent(Intent.ACTION_SEND)
                .setPackage(PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title ?: section.getTitle())
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        FlipboardManager.getAppContext().startActivity(intent)
    }
}
