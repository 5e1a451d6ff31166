/*
 * Handles the result of removing oneself from a magazine's contributors. It reads the activity,
 * section and magazine from the LeaveMagazineDialogListener it was built with. On success it syncs
 * sections, then refreshes the section if the magazine is still visible, or else finishes the
 * activity on the main thread. On failure it shows an error toast if the activity is running.
 */
package flipboard.gui.section

import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section

class RemoveSelfResultObserver internal constructor(private val dialogListener: LeaveMagazineDialogListener) : Flap.TypedResultObserver<Any> {

    override fun notifySuccess(result: Any?) {
        FlipboardManager.instance.getUser().syncSections()
        // A visible magazine keeps the user on the section, so it is refreshed rather than closed.
        if (dialogListener.magazine.isMagazineVisible) {
            Section.refresh(dialogListener.section, true)
        } else if (dialogListener.activity.isRunning()) {
            FlipboardManager.runOnMainThread { dialogListener.activity.finish() }
        }
    }

    override fun notifyFailure(errorMessage: String?) {
        if (dialogListener.activity.isRunning()) {
            FLToast.showError(dialogListener.activity, dialogListener.activity.getString(R.string.remove_self_from_contributors_failure))
        }
    }
}
