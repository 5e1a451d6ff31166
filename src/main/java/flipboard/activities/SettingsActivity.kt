/*
 * Shows either a help page in a fragment container, when the help-URL extra is given, or the
 * preference screen filling the content view.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.FrameLayout

import flipboard.app.R

/**
 * The settings screen (FLPreferenceFragment); with the extra "extra_help_url" it shows that help
 * page instead (WebHelpFragment).
 */
class SettingsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helpUrl = intent.getStringExtra(EXTRA_HELP_URL)
        if (helpUrl != null) {
            val container = FrameLayout(this)
            container.id = R.id.container
            setContentView(container)
            // On recreation the fragment manager restores the fragment itself, so adding it only
            // on a first start avoids a second copy.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().add(R.id.container, WebHelpFragment.newInstance(helpUrl)).commit()
            }
        } else if (savedInstanceState == null) {
            // The preference screen goes through the platform fragmentManager, while the help page
            // uses supportFragmentManager.
            fragmentManager.beginTransaction().replace(android.R.id.content, FLPreferenceFragment()).commit()
        }
    }

    companion object {
        const val EXTRA_HELP_URL = "extra_help_url"
    }
}
