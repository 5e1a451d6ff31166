package flipboard.service

import android.app.Activity
import android.support.v7.app.AlertDialog

import flipboard.app.R

/**
 * Plain message dialogs with one OK button.
 */
object DialogHandler {
    /** Shows title and message; with finishActivity the activity closes once the dialog goes away. */
    @JvmStatic
    fun showMessageDialog(activity: Activity, title: String, message: String, finishActivity: Boolean) {
        if (activity.isFinishing) {
            return
        }
        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
        if (finishActivity) {
            dialog.setOnDismissListener { activity.finish() }
        }
        dialog.show()
    }
}
