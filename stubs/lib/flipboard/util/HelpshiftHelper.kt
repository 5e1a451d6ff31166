// Stand-in for the Helpshift help centre (an outside SDK that is not rebuilt): the help topic opens as the
// content server's help page in the browser.
package flipboard.util

import android.app.Activity

import flipboard.service.FlipboardManager

object HelpshiftHelper {
    @JvmStatic
    fun showHelp(activity: Activity, topic: String) {
        FlipboardUtil.openUrl(activity, FlipboardManager.instance.buildUrl("config/$topic.html"))
    }
}
