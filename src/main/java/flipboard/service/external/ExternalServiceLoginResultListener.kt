package flipboard.service.external

import flipboard.util.AccountHelper

/**
 * Hears how a sign-in through another service (phone, Google, Facebook, Twitter, Samsung) ended.
 */
interface ExternalServiceLoginResultListener {
    fun onExternalServiceLoginSuccess(serviceId: String, token: String, username: String?)

    fun onExternalServiceLoginFailure(serviceId: String, errorMessage: String?, failureReason: String?)

    fun onExternalServiceLoginCancelled(signInMethod: AccountHelper.SignInMethod)
}
