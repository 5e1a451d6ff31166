package flipboard.activities

import android.os.Bundle

/**
 * The settings screen; its content is FLPreferenceFragment.
 */
class SettingsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, FLPreferenceFragment()).commit()
        }
    }
}
