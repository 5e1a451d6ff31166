// Stand-in for the Google sign-in and Smart Lock credential helper: Google's services are not rebuilt. Only the
// listener types the app implements are here; ExternalServiceLoginHelper answers for them (no credential is
// ever stored or found).
package flipboard.service.external

import flipboard.util.AccountHelper

class GoogleApiHelper {
    interface CredentialResultListener {
        fun onCredentialRetrieved(credential: AccountHelper.UserCredential)

        fun onCredentialHint(credential: AccountHelper.UserCredential?)

        fun onCredentialRequestCancelled(signInMethod: AccountHelper.SignInMethod)
    }

    interface CredentialSaveResultListener {
        fun onComplete()
    }
}
