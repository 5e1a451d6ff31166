package flipboard.util

import android.app.Activity

/**
 * Told when a sign-in to another service started from [activity] (see [SocialHelper.login])
 * succeeded. By default nothing more happens: the screen's next action finds the new account.
 */
open class SocialLoginCallback(val activity: Activity) {
    open fun onLoggedIn() {
    }
}
