/*
 * Entry activity that works out which screen to open, starts it and finishes at once. When it is
 * not the task root, it finishes without starting anything. Otherwise it sets the screen
 * orientation, handles a widget launch, and then branches on first launch: a stored Play Store
 * flip-it referral opens flip-it, any other first launch opens the first-launch flow, and later
 * launches open the home screen chosen by getLaunchIntent. onCreate, onStart and onResume each
 * record a start-trace time before calling super.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import com.google.firebase.perf.metrics.AppStartTrace

import flipboard.app.FlipboardApplicationHelper
import flipboard.gui.board.HomeCarouselActivity
import flipboard.json.JsonSerializationWrapper
import flipboard.model.LengthenURLResponse
import flipboard.notifications.BuildFlipboardNotification
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtil
import flipboard.util.FlipItUtil
import flipboard.util.Log
import flipboard.widget.FlipboardWidgetManager

/**
 * This class is responsible for determining which is the correct Activity to launch in the current state of the app
 * and launching it.
 */
class LaunchActivity : Activity() {

    companion object {

        /**
         * Key of the boolean extra put on the first-launch intent below.
         */
        @JvmField
        var subscribeToPlayStoreReferralKey = "subscribe_to_play_store_referral"

        @JvmStatic
        fun getLaunchIntent(context: Context): Intent {
            // The HOME_CAROUSEL style opens the carousel with the "startup" source; any other
            // style opens TOCActivity.
            return if (FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
                HomeCarouselActivity.createIntent(context, "startup")
            } else {
                Intent(context, TOCActivity::class.java)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(LaunchActivity::class.java.name)
        super.onCreate(bundle)
        if (intent.getStringExtra("launch_from") == BuildFlipboardNotification.TAG) {
            FirstLaunchReminderReceiver.trackNotificationClick()
        }
        // When not the task root, it finishes at once, and none of the routing below runs.
        if (!isTaskRoot) {
            finish()

        } else {
            // Phones stay portrait unless the "always_allow_rotation" pref is true; tablets always
            // follow the user's rotation.
            if (!FlipboardApplicationHelper.isTablet) {
                if (FlipboardManager.instance.getSharedPrefs().getBoolean("always_allow_rotation", false)) {
                    // allow rotation
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }

            // A widget launch is handled first, and routing then goes on as normal.
            if (intent.getStringExtra("launch_from") == "widget") {
                FlipboardWidgetManager.handleWidgetIntent(intent, null, null, null)
            }

            if (FlipboardManager.isFirstLaunch()) {
                FirstLaunchReminderReceiver.scheduleReminder(this)
                val redirectJsonString = FlipboardManager.instance.getSharedPrefs().getString("key_playstore_flipit_redirect", null)
                // Holds the parsed LengthenURLResponse, or null when the pref is missing or blank.
                val isPlayStoreRedirect =
                        if (!redirectJsonString.isNullOrBlank()) {
                            Log.main.info("LaunchActivity has a playstore referral")
                            JsonSerializationWrapper.fromJson(redirectJsonString, LengthenURLResponse::class.java)
                        } else {
                            null
                        }

                if (FlipItUtil.isFlipItResponse(isPlayStoreRedirect)) {
                    Log.main.info("LaunchActivity handling flipit referral")
                    FlipItUtil.openFlipIt(this, isPlayStoreRedirect!!.result, "firstlaunch", null)
                    // The stored referral is removed only after flip-it has opened; a response
                    // that isFlipItResponse rejects stays stored.
                    FlipboardManager.instance.getSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                } else {
                    Log.main.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                    // REORDER_TO_FRONT brings an existing instance of the target forward instead
                    // of stacking a new one.
                    val intent = ActivityUtil.createFirstLaunchIntent(this)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra(subscribeToPlayStoreReferralKey, true)
                    startActivity(intent)
                }
            } else {
                startActivity(getLaunchIntent(this))
            }
            // Every task-root path ends here, so LaunchActivity does not stay in the back stack.
            finish()
        }
    }


    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(LaunchActivity::class.java.name)
        super.onResume()
    }


    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(LaunchActivity::class.java.name)
        super.onStart()
    }

}
