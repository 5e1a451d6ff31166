package flipboard.service

import flipboard.model.UserInfo

import rx.functions.Action1

internal object UpdateUserProfileAction : Action1<Any> {
    override fun call(result: Any) {
        // updateUserInfo passes the answer's UserInfo. This does the same update as
        // UpdateAccountObserver's success path, with no caller callback.
        val userInfo = result as UserInfo
        FlipboardManager.instance.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.instance.user.updateMagazines(userInfo.magazines)
        FlipboardManager.instance.sectionsAndAccountBus.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.instance.user)
    }
}
