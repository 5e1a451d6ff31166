/*
 * Activity that confirms logout in a dialog when it is created and reports the choice as its
 * result. The result starts as canceled. Cancel keeps it and finishes. OK sets RESULT_OK, may send
 * a server logout, logs the user out locally, finishes, then clears user data and resets the
 * manager. onCreate, onStart and onResume each record a start-trace time.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.google.firebase.perf.metrics.AppStartTrace

import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.Format
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.FlipboardUtil

open class LogOutActivity : FlipboardActivity() {

    final override val pageName: String
        get() = "logout"

    override fun onCreate(bundle: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime(LogOutActivity::class.java.name)
        super.onCreate(bundle)

        // Any close without OK reports canceled; only the positive button sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        val d = FLAlertDialogFragment()
        val product = "Flipboard"
        // The log_out_confirm_message string gets the product name inserted through Format.format.
        d.setMessage(Format.format(getString(R.string.log_out_confirm_message), product))
        d.setTitle(R.string.title_activity_log_out)
        d.setPositiveButton(R.string.ok)
        d.setNegativeButton(R.string.cancel)
        d.dialogListener = object : FLDialogAdapter() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // The result is set before finish so the caller receives OK.
                setResult(Activity.RESULT_OK)
                dialog.dismiss()
                val manager = FlipboardManager.instance
                val activity = this@LogOutActivity
                // The server logout is sent only when the uid is not "0", with that user's session;
                // it is not awaited, and local logout continues at once.
                val uid = manager.getUser().uid
                if (manager.getUser().uid != "0") {
                    FlapClient.getClient().logout(manager.getUser()).applySchedulers().subscribe(ObserverAdapter())
                }
                FlipboardManager.logOutUser()
                // Runs after logOutUser with the uid of the user who logged out.
                FlipboardUtil.onLogout(uid,
                        FlipboardManager.TRIGGER_LOGOUT,
                        "flipboard", true)
                activity.finish()
                // finish only schedules the activity's end, so clearing user data and resetting
                // the manager still run in this callback, after local logout.
                FlipboardManager.clearUserData()
                manager.resetAfterLogout()
            }

            override fun onNegativeButtonClicked(dialog: DialogFragment) {
                super.onNegativeButtonClicked(dialog)
                // The result stays canceled as set in onCreate.
                finish()
            }
        }
        // Shown under the tag "sign_out" with the activity's support fragment manager.
        d.show(supportFragmentManager, "sign_out")
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(LogOutActivity::class.java.name)
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(LogOutActivity::class.java.name)
        super.onStart()
    }
}
