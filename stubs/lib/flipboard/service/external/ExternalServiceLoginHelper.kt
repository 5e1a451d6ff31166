// Stand-in for the sign-in services (Facebook Account Kit phone login, Google, Facebook, Twitter, Samsung and
// Google Smart Lock): they are not rebuilt. No service is available, no credential is found or saved, and a
// sign-in that is started anyway ends at once as cancelled by the user.
package flipboard.service.external

import android.app.Activity
import android.content.Intent

import flipboard.util.AccountHelper

class ExternalServiceLoginHelper(
        private val activity: Activity,
        private val initializedFromBriefing: Boolean,
        private val listener: ExternalServiceLoginResultListener) {

    fun supportsPhoneLogin(isLogin: Boolean): Boolean = false

    fun connectGoogleApi(credentialListener: GoogleApiHelper.CredentialResultListener): Boolean = false

    fun isFacebookAvailable(): Boolean = false

    fun isSamsungAvailable(): Boolean = false

    fun setUpTwitter() {
    }

    /** No credential store: false, so the caller shows the blank form. */
    fun requestCredentials(isLogin: Boolean): Boolean = false

    fun login(signInMethod: AccountHelper.SignInMethod, inFirstLaunch: Boolean, isLogin: Boolean, navFrom: String?) {
        listener.onExternalServiceLoginCancelled(signInMethod)
    }

    /** Nothing is saved; the caller goes on at once. */
    fun saveCredential(credential: AccountHelper.UserCredential?, saveListener: GoogleApiHelper.CredentialSaveResultListener) {
        saveListener.onComplete()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
