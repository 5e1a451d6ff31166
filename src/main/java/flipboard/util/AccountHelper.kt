package flipboard.util

import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent

/**
 * Logs in and creates accounts on the content server; a success makes the answer's user the
 * current user.
 */
object AccountHelper {

    enum class SignInMethod { flipboard, facebookaccountkit, google, facebook, twitter, samsung }

    class UserCredential(val id: String?, val email: String?, val password: String?, val name: String?)

    interface LoginResultListener {
        /** isLogin is true when an existing account was used, false when one was created. */
        fun onLoginSuccess(signInMethod: SignInMethod, isLogin: Boolean, credential: UserCredential?)

        fun onLoginError(errorMessage: String?)
    }

    fun toSignInMethod(serviceId: String): SignInMethod? = SignInMethod.values().firstOrNull { it.name == serviceId }

    /** Records a log-in or sign-up that did not succeed, with why (for example no_network). */
    fun logLoginFailure(reason: String?, method: SignInMethod?, isLogin: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, reason)
                .set(UsageEvent.CommonEventData.target_id, method?.name)
                .set(UsageEvent.CommonEventData.method, if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.success, 0)
                .submit()
    }

    fun loginWithEmail(email: String, password: String, credentialId: String?, listener: LoginResultListener) {
        login(FlapClient.getClient().login(email, password), true, UserCredential(credentialId, email, password, null), listener)
    }

    fun createAccount(email: String, password: String, credentialId: String?, listener: LoginResultListener) {
        login(FlapClient.getClient().createAccount(email, password, null, null), false, UserCredential(credentialId, email, password, null), listener)
    }

    /** A saved credential is an email log-in. */
    fun loginWithCredential(credential: UserCredential, listener: LoginResultListener) {
        loginWithEmail(credential.email ?: "", credential.password ?: "", credential.id, listener)
    }

    /** The content server takes no tokens of other services, so such a log-in fails with its message. */
    fun loginWithExternalService(serviceId: String, token: String, username: String?, isLogin: Boolean, listener: LoginResultListener) {
        listener.onLoginError(null)
    }

    private fun login(request: rx.Observable<FlapClient.LoginResponse>, isLogin: Boolean, credential: UserCredential, listener: LoginResultListener) {
        request.compose(FlapClient.checked())
                .applySchedulers()
                .subscribe(object : ObserverAdapter<FlapClient.LoginResponse>() {
                    override fun onNext(response: FlapClient.LoginResponse) {
                        FlipboardManager.instance.loginUser(response.userid, response.token, response.result)
                        listener.onLoginSuccess(SignInMethod.flipboard, isLogin, credential)
                    }

                    override fun onError(e: Throwable) {
                        listener.onLoginError(if (e is FlapClient.FlapException) e.message else null)
                    }
                })
    }
}
