/*
 * Handles the result of an account request. On success it pushes the returned services and
 * magazines into the current user, then notifies the caller's observer before posting to the
 * sections-and-account bus. On failure it logs the error and reports to the caller, substituting a
 * localized network message when offline.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.util.Log

class UpdateAccountObserver(private val mObserver: Observer<FlipboardManager, FlipboardManager.UpdateAccountMessage, String>) : Flap.AccountRequestObserver() {

    override fun notifySuccess(userInfo: UserInfo) {
        FlipboardManager.instance.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.instance.user.updateMagazines(userInfo.magazines)

        mObserver.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null)
        FlipboardManager.instance.sectionsAndAccountBus.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.instance.user)
    }

    override fun notifyFailure(responseErrorCode: Int, msg: String) {
        Log.main.warn("failure [%s]: %s", responseErrorCode, msg)

        var code = responseErrorCode
        var message = msg
        // When offline, both the server's message and code are replaced, and the code 0 sends the
        // failure down the FAILED_WITH_MESSAGE path.
        if (!NetworkManager.isConnected()) {
            message = FlipboardManager.getAppResources().getString(R.string.network_not_available)
            code = 0
        }

        // A server code of 0 also takes the message path; any other code reports FAILED, still
        // passing the message as extra.
        if (code == 0) {
            mObserver.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, message)
        } else {
            mObserver.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.FAILED, message)
        }
    }
}
