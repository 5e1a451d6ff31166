package flipboard.util

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Assorted app helpers: error severities, opening URLs, status and confirm UI, the user agent.
 */
object FlipboardUtil {

    enum class ErrorSeverity { INFO, WARNING, ERROR }

    /** Fails fast when called off the main thread. */
    @JvmStatic
    fun assertOnMainThread(what: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("$what must run on the main thread")
        }
    }

    @JvmStatic
    fun setPageVisible(page: View?, visible: Boolean) {
        page?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** Opens the URL in a browser; a null or blank URL does nothing. */
    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context, url: String?, sectionId: String? = null) {
        if (url.isNullOrBlank()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (sectionId != null) {
            intent.putExtra("source_section_id", sectionId)
        }
        context.startActivity(intent)
    }

    /** The items with each group's children in place of the group. */
    @JvmStatic
    fun flattenItems(items: List<FeedItem>?): List<FeedItem> {
        val flat = ArrayList<FeedItem>()
        items?.forEach { item ->
            val children = item.items
            if (children != null && children.isNotEmpty()) {
                flat.addAll(flattenItems(children))
            } else {
                flat.add(item)
            }
        }
        return flat
    }

    /** The id the server knows an item by within a section. */
    @JvmStatic
    fun itemId(section: Section, item: FeedItem): String? = item.id ?: item.sourceURL

    @JvmStatic
    fun showStatusMessage(anchor: View?, activity: Activity, @StringRes messageRes: Int, extra: Any?) {
        Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()
    }

    /** A short message at the bottom of the screen; the callback hears when it goes. */
    @JvmStatic
    fun showSnackbar(anchor: View, activity: Activity, @StringRes messageRes: Int, callback: Snackbar.Callback) {
        Snackbar.make(anchor, activity.getString(messageRes), Snackbar.LENGTH_SHORT).addCallback(callback).show()
    }

    /** A dialog asking to confirm; the listeners get the button that was pressed. */
    @JvmStatic
    fun showConfirmDialog(activity: Activity, @StringRes titleRes: Int, @StringRes confirmRes: Int, @StringRes cancelRes: Int,
                          onConfirm: View.OnClickListener, onCancel: View.OnClickListener?) {
        val dialog = AlertDialog.Builder(activity).setTitle(titleRes).create()
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(confirmRes)) { _, _ ->
            onConfirm.onClick(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(cancelRes)) { _, _ ->
            onCancel?.onClick(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        }
        dialog.show()
    }

    /** The first Google account on the device, offered as the sign-up email. */
    @JvmStatic
    fun getDeviceEmail(context: Context): String? {
        return try {
            AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        } catch (e: SecurityException) {
            null
        }
    }

    /** After a log-out: web sessions of the old user end too. */
    @JvmStatic
    fun onLogout(uid: String, trigger: String, service: String, clearWebSession: Boolean) {
        Log.main.info("user %s logged out of %s (%s)", uid, service, trigger)
        if (clearWebSession) {
            CookieManager.getInstance().removeAllCookies(null)
        }
    }

    /** The app's user agent: the web view's, with the app and its version. */
    @JvmStatic
    fun buildUserAgent(defaultUserAgent: String): String {
        return "$defaultUserAgent ${FlipboardApplicationHelper.appResources.getString(R.string.app_name)}/${FlipboardManager.instance.getAppVersion()}"
    }
}
