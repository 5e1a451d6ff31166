package flipboard.abtest

/**
 * Switches of features that are being tried out: onboarding edu, content refresh interval,
 * round-up items, WebView ad blocking.
 */
object ExperimentFlags {
    @JvmField var passionPickerEduEnabled = true
    @JvmField var homeEduEnabled = true
    /** Sections older than this are refreshed in the background. */
    @JvmField var contentRefreshIntervalMinutes = 30
    @JvmField var roundUpEnabled = true
    @JvmField var webViewAdBlock = true
}
