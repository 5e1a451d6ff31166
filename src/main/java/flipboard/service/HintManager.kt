package flipboard.service

/**
 * Remembers (in the app's preferences) which hints the user has seen.
 */
class HintManager private constructor() {
    private val prefs get() = FlipboardManager.instance.getSharedPrefs()

    /** True until the hint under this key is asked for once; asking marks it shown. */
    fun shouldShow(key: String): Boolean {
        if (prefs.getBoolean(key, false)) return false
        prefs.edit().putBoolean(key, true).apply()
        return true
    }

    fun shouldShowHint(hintType: String): Boolean = !prefs.getBoolean(hintKey(hintType), false)

    fun markHintShown(hintType: String) {
        prefs.edit().putBoolean(hintKey(hintType), true).apply()
    }

    private fun hintKey(hintType: String) = "hint_shown_$hintType"

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
