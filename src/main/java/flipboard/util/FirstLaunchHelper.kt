package flipboard.util

import android.app.Activity
import android.widget.Toast
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage logging of the first launch and of the screens a new user goes through.
 */
object FirstLaunchHelper {

    /** New users are those still in their first launch; everyone else is an existing user. */
    @JvmStatic
    fun usageMethod(): UsageEvent.MethodEventData =
            if (FlipboardManager.isFirstLaunch()) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user

    /** How the user came to sign in: as an anonymous user, or (in the first launch) as a new one. */
    @JvmStatic
    fun getEntryMethod(): UsageEvent.MethodEventData =
            if (FlipboardManager.instance.getUser().isAnonymous() && !FlipboardManager.isFirstLaunch()) UsageEvent.MethodEventData.anonymous_user else usageMethod()

    @JvmStatic
    fun getUsageSource(): String = if (FlipboardManager.isFirstLaunch()) "firstlaunch" else "home"

    /** A first-launch event of the action, with the user's method. */
    @JvmStatic
    fun createEvent(action: UsageEvent.EventAction): UsageEvent =
            UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.method, usageMethod())

    @JvmStatic
    fun logPageEnter(inFirstLaunch: Boolean, isLogin: Boolean, page: String, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, if (inFirstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, page)
                .set(UsageEvent.CommonEventData.method, if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** The user picked a way to sign in or up on the page. */
    @JvmStatic
    fun logSignInMethodSelected(inFirstLaunch: Boolean, isLogin: Boolean, navFrom: String?, method: AccountHelper.SignInMethod) {
        UsageEvent.create(UsageEvent.EventAction.enter, if (inFirstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, method.name)
                .set(UsageEvent.CommonEventData.method, if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /**
     * The user left the page: success 1 once signed in (by [method], into an existing account or
     * a new one), 0 when the page closed without it.
     */
    @JvmStatic
    fun logPageExit(inFirstLaunch: Boolean, isLogin: Boolean, page: String, navFrom: String?, method: AccountHelper.SignInMethod?,
                    existingUser: Boolean, credential: AccountHelper.UserCredential?, success: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, if (inFirstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, page)
                .set(UsageEvent.CommonEventData.method, if (existingUser || isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
        if (method != null) {
            event.set(UsageEvent.CommonEventData.target_id, method.name)
        }
        event.submit()
    }

    /** True, after telling the user, when there is no network. */
    @JvmStatic
    fun checkNoNetwork(activity: Activity): Boolean {
        if (NetworkManager.isConnected()) {
            return false
        }
        Toast.makeText(activity, R.string.network_not_available, Toast.LENGTH_SHORT).show()
        return true
    }
}
