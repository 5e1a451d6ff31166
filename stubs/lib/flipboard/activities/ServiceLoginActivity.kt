// Stand-in for the log-in screens of other services (extras "service" and "extra_usage_login_opened_from"):
// sign-in services are not rebuilt, so the log-in fails at once: an error toast, and the screen closes with
// RESULT_CANCELED.
package flipboard.activities

import android.app.Activity
import android.os.Bundle

import flipboard.app.R

class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toaster.showError(getString(R.string.account_login_error_dialog_title_login))
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
