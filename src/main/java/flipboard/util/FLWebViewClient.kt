package flipboard.util

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import flipboard.model.FeedItem

/**
 * WebViewClient of the app's web views: flipboard:// links are commands for the app, handed to
 * handleUriCommand; other links load in the view.
 */
open class FLWebViewClient(protected val context: Context, protected val item: FeedItem?) : WebViewClient() {

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme == "flipboard") {
            return handleUriCommand(uri.host ?: "", uri, view)
        }
        return false
    }

    /** A command of a flipboard:// link, such as flipboard://showImage?url=...; true when handled. */
    open fun handleUriCommand(command: String, uri: Uri, view: WebView): Boolean = handleCommand(command, uri, view)

    /** A command for the app from the page; true when handled. */
    open fun handleCommand(command: String, uri: Uri?, view: WebView): Boolean {
        log.info("unhandled web command %s", command)
        return false
    }

    companion object {
        @JvmField
        val log: Log = Log.getLog("webview")
    }
}
