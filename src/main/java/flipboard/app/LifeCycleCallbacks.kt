package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.toolbox.AppStateHelper

/**
 * Tells AppStateHelper when the app comes to the foreground or goes to the background, from the
 * activities started and stopped.
 */
class LifeCycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) = AppStateHelper.activityStarted()

    override fun onActivityStopped(activity: Activity) = AppStateHelper.activityStopped()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
