package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Logs a caught error by severity and keeps it among the breadcrumbs sent with crash reports.
 */
@JvmOverloads
fun reportError(t: Throwable, severity: FlipboardUtil.ErrorSeverity, message: String? = null) {
    val text = if (message != null) "$message: $t" else t.toString()
    when (severity) {
        FlipboardUtil.ErrorSeverity.INFO -> Log.main.info("%s", text)
        FlipboardUtil.ErrorSeverity.WARNING -> Log.main.warn("%s", text)
        FlipboardUtil.ErrorSeverity.ERROR -> Log.main.error("%s", text)
    }
    FlipboardManager.instance.breadcrumbs.add("$severity $text")
}
