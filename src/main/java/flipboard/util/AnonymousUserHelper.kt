/*
 * Shows an education sheet that invites an anonymous user to create an account. It tracks the
 * attempt as a usage event, which ends only when the sign-up button is tapped; that tap then opens
 * the login screen with the given navFrom.
 */
package flipboard.util

import android.app.Activity
import android.support.annotation.StringRes
import flipboard.app.R
import flipboard.activities.AccountLoginActivity
import flipboard.gui.EduSheet
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

class AnonymousUserHelper {
    companion object {
        /**
         * The Java-callable overload supplies the default sign-up title and message.
         */
        @JvmStatic
        fun promptSignUp(activity: Activity, navFrom: String) {
            promptSignUp(activity, R.string.anonymous_prompt_signup_dialog_title,
                    R.string.anonymous_prompt_signup_messaging, navFrom)
        }

        fun promptSignUp(activity: Activity, @StringRes titleRes: Int, @StringRes messageRes: Int, navFrom: String) {
            // The event starts before the sheet appears. Only the sign-up button ends it, and
            // dismissing via the not-now label ends nothing here.
            UsageHelper.startEvent(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val eduSheet = EduSheet.create(activity, titleRes, messageRes)
            eduSheet.addButton(R.string.sign_up_button_label) {
                UsageHelper.endEvent(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                AccountLoginActivity.start(activity, false, navFrom)
            }
            eduSheet.setCancelLabel(R.string.account_prompt_not_now)
            eduSheet.show()
        }
    }
}
