/*
 * Runs the account sign-in and sign-up screen, stepping a ViewFlipper through three pages: a row
 * of sign-in method buttons, an email and password form, and a details form for full name, avatar
 * and username. Email submissions go straight to AccountHelper. Other services go through
 * ExternalServiceLoginHelper, which calls back into this activity as a listener. All paths end in
 * the onLoginSuccess or onLoginError logic, which either finishes with RESULT_OK or shows the
 * details page. The pendingAccountDetailsKey preference is set after a new account is created and
 * cleared once details are saved, so a relaunch can resume on the details page.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import butterknife.bindColor
import butterknife.bindString
import butterknife.bindUserFullNameMaxLength
import butterknife.bindView

import com.google.firebase.perf.metrics.AppStartTrace
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator

import flipboard.abtest.testcase.FirstLaunchTest
import flipboard.app.R
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.FLTextWatcherAdapter
import flipboard.gui.IconButton
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.ItemDisplayUtil
import flipboard.service.getAppConfig
import flipboard.service.DialogHandler
import flipboard.service.FlipboardManager
import flipboard.service.external.ExternalServiceLoginHelper
import flipboard.service.external.ExternalServiceLoginResultListener
import flipboard.service.external.GoogleApiHelper
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardUtil
import flipboard.util.bindTo
import flipboard.util.TOCBuilder

import flipboard.model.UserInfo
import flipboard.toolbox.rx.SubscriberAdapter

/**
 * Activity that handles logging in and signing up.
 */
public class AccountLoginActivity : FlipboardActivity(), ExternalServiceLoginResultListener, GoogleApiHelper.CredentialResultListener, AccountHelper.LoginResultListener {

    /**
     * Created in onCreate before any button handler or callback can use it; the external sign-in,
     * Google credential and credential-saving calls all go through it.
     */
    lateinit var loginHelper: ExternalServiceLoginHelper
    /**
     * Created in onCreate; the details submit reads its avatarUrl.
     */
    lateinit var avatarChooserComponent: AvatarChooserComponent

    /**
     * True for signing in to an existing account, false for creating one; updateForLoginMode
     * rewrites it, and the restored-details path forces it to false.
     */
    public var isLogin: Boolean = false
    public var inFirstLaunch: Boolean = false
    public var navFrom: String? = null

    /**
     * The page currently shown; setLoginPage keeps it in step with the ViewFlipper's displayed
     * child, and the page-exit logging reports it.
     */
    private var loginPage = AccountLoginPage.BUTTONS
    /**
     * Set once any login succeeds, so onDestroy skips its failed page-exit log.
     */
    private var loginCompleted = false
    private var initializedFromBriefing = false

    /**
     * Id of a credential supplied by fillCredentials, passed along with email sign-in or account
     * creation; null when the form was filled by hand.
     */
    public var credentialId: String? = null

    private val contentLayout: View by bindView(R.id.content_container)
    private val viewFlipper: ViewFlipper by bindView(R.id.view_flipper)
    private val buttonsHeaderTextView: TextView by bindView(R.id.header_text_view)
    private val emailButton: IconButton by bindView(R.id.email_button)
    private val phoneButton: IconButton by bindView(R.id.phone_button)
    private val googleSsoButton: View by bindView(R.id.google_sso_button)
    private val facebookSsoButton: View by bindView(R.id.facebook_sso_button)
    private val twitterSsoButton: View by bindView(R.id.twitter_sso_button)
    private val samsungSsoButton: View by bindView(R.id.samsung_sso_button)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.tos_and_privacy)
    private val emailTitleTextView: TextView by bindView(R.id.email_title_text_view)
    private val usernameOrEmailEditText: FLEditText by bindView(R.id.username_or_email_edittext)
    private val avatarImageView: ImageView by bindView(R.id.avatar_image_view)
    private val fullNameEditText: FLEditText by bindView(R.id.full_name_edittext)
    private val usernameEditText: UsernameEditText by bindView(R.id.username_edittext)
    private val passwordEditText: FLEditText by bindView(R.id.password_edittext)
    private val helpLinkTextView: TextView by bindView(R.id.help_link_text_view)
    private val emailNextButton: IconButton by bindView(R.id.next_button)
    private val detailsNextButton: IconButton by bindView(R.id.details_next_button)

    private val userFullNameMaxLength: Int by bindUserFullNameMaxLength()
    private val colorWhite: Int by bindColor(R.color.white)
    private val colorWhite30: Int by bindColor(R.color.white_30)
    private val validateErrorRequired: String by bindString(R.string.create_account_validate_error_required)
    private val validateErrorInvalidEmail: String by bindString(R.string.create_account_validate_error_invalid_email)
    private val validateErrorPasswordLength: String by bindString(R.string.create_account_validate_error_password_length)
    private val validateErrorTooLong: String by bindString(R.string.create_account_validate_error_too_long)
    private val loadingTextSigningIn: String by bindString(R.string.sign_up_signing_in)
    private val loadingTextCreatingAccount: String by bindString(R.string.creating_account_title)

    /**
     * Fails only on empty text; it is shared by several fields, and updateForLoginMode clears and
     * re-adds it.
     */
    private val nonEmptyValidator by lazy {
        object : METValidator(validateErrorRequired) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return !isEmpty
            }
        }
    }
    /**
     * Uses Android's built-in email address pattern; it is only attached to the email field in
     * sign-up mode.
     */
    private val emailValidator: RegexpValidator by lazy { RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Records start timing under this class name before the base onCreate runs, as onStart and
        // onResume do below.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.AccountLoginActivity")
        super<FlipboardActivity>.onCreate(savedInstanceState)
        // Default transitions are turned off because this screen slides its own content in and out
        // in the post block and in finish().
        usesDefaultTransitions = false
        setContentView(R.layout.account_login_activity)

        ItemDisplayUtil.linkifyTosAndPrivacy(tosAndPrivacyTextView)

        // Intent extras use the keys that createIntent writes; a missing boolean extra defaults to
        // false.
        isLogin = intent.getBooleanExtra(EXTRA_IS_LOGIN, false)
        inFirstLaunch = intent.getBooleanExtra(EXTRA_IN_FIRST_LAUNCH, false)
        initializedFromBriefing = intent.getBooleanExtra(EXTRA_INITIALIZED_FROM_BRIEFING, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)

        loginHelper = ExternalServiceLoginHelper(this, initializedFromBriefing, this)

        // Update views for supported external services.
        if (!loginHelper.supportsPhoneLogin(isLogin)) {
            // Without phone login, the email button no longer shares its row, so its icon and text
            // are not centred together.
            phoneButton.setVisibility(View.GONE)
            emailButton.setCenterIconAndTextTogether(false)
        }
        // connectGoogleApi is evaluated first, so it runs every time; the button stays only if it
        // returns true and the screen is in login mode or the test flag allows Google in sign-up.
        if (!(loginHelper.connectGoogleApi(this) && (isLogin || FirstLaunchTest.showGoogleSso))) {
            googleSsoButton.setVisibility(View.GONE)
        }
        // Facebook is offered only in login mode or when the test flag allows it, and in either
        // case only if the helper reports Facebook available.
        if (isLogin || FirstLaunchTest.showFacebookSso) {
            if (!loginHelper.isFacebookAvailable()) {
                facebookSsoButton.setVisibility(View.GONE)
            }
        } else {
            facebookSsoButton.setVisibility(View.GONE)
        }
        // Twitter needs no availability check; setUpTwitter runs only when the button stays
        // visible.
        if (!isLogin && !FirstLaunchTest.showTwitterSso) {
            twitterSsoButton.setVisibility(View.GONE)
        }  else {
            // Set up Twitter button.
            loginHelper.setUpTwitter()
        }
        // Samsung visibility depends only on availability, not on login mode or test flags.
        if (!loginHelper.isSamsungAvailable()) {
            samsungSsoButton.setVisibility(View.GONE)
        }

        // Set up the email/password inputs
        emailNextButton.isEnabled = false
        // One watcher is shared by both fields, so editing either one re-checks the pair: the
        // button is enabled only while both fields pass their validators, and it is dimmed
        // otherwise.
        val emailNextButtonTextWatcher = object : FLTextWatcherAdapter() {
            override public fun afterTextChanged(s: Editable) {
                // button enabled status
                val hasText = usernameOrEmailEditText.isInputValid() && passwordEditText.isInputValid()
                emailNextButton.isEnabled = hasText
                emailNextButton.setTextColor(if (hasText) colorWhite else colorWhite30)
            }
        }
        // The button starts disabled and first changes with the first edit to either field.
        usernameOrEmailEditText.addTextChangedListener(emailNextButtonTextWatcher)
        passwordEditText.addTextChangedListener(emailNextButtonTextWatcher)
        // The details button needs a non-blank trimmed full name and a username in the
        // VALID_USERNAME state; it re-checks on every name edit and every username state change.
        detailsNextButton.isEnabled = false
        // Set up the details inputs
        val updateDetailsNextButton = {
            var canProceed = true
            canProceed = canProceed && !fullNameEditText.getText().toString().trim().isEmpty()
            canProceed = canProceed && usernameEditText.getState() == UsernameEditText.State.VALID_USERNAME
            detailsNextButton.isEnabled = canProceed
            detailsNextButton.setTextColor(if (canProceed) colorWhite else colorWhite30)
        }
        fullNameEditText.addTextChangedListener(object : FLTextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                updateDetailsNextButton()
            }
        })
        usernameEditText.setOnStateChangedListener(object : UsernameEditText.OnStateChangedListener {
            override fun onStateChanged(previous: UsernameEditText.State?, current: UsernameEditText.State?) {
                updateDetailsNextButton()
            }
        })
        // Add validators
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        // updateForLoginMode, called further down in onCreate, clears this field's validators and
        // sets them again for the mode.
        usernameOrEmailEditText.addValidator(emailValidator)
        // Password must be non-empty and at least six characters long; a five-character password
        // fails with the length message.
        passwordEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorPasswordLength) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length >= 6
            }
        })
        // Full name must be non-empty and no longer than userFullNameMaxLength characters.
        fullNameEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorTooLong) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= userFullNameMaxLength
            }
        })
        usernameEditText.setAllowEmptyInput(true)
        usernameOrEmailEditText.setFloatingLabelText(null)
        // The trailing lambda calls focusEmptyField, moving focus back to the first blank details
        // field.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) {
            focusEmptyField()
        }

        // Restore whether we're in login mode.
        // If a previous sign up succeeded but its details are still pending, go straight to the details input.
        var restored = false
        // A signed-in, non-anonymous user with the pending flag set already made an account but
        // did not finish the details. The screen skips the buttons, forces sign-up mode and opens
        // the details page directly.
        if (!FlipboardManager.instance.getUser().isAnonymous() && FlipboardManager.instance.getSharedPrefs().getBoolean(pendingAccountDetailsKey, false)) {
            // Stops the post block below from jumping to the email form.
            restored = true
            // Counts as completed so onDestroy does not log this visit as a failed exit.
            loginCompleted = true
            updateForLoginMode(false)
            showDetailsInput()
        } else {
            updateForLoginMode(isLogin)
            // Only the normal path logs a page enter here; on the restored path, showDetailsInput
            // logs the enter for the details page.
            FirstLaunchHelper.logPageEnter(inFirstLaunch, isLogin, loginPage.usageName, navFrom)
        }

        // Set up click for email mode.
        emailButton.setOnClickListener {
            // Logged before the credential request, so a method selection is logged even if the
            // user never finishes.
            FirstLaunchHelper.logSignInMethodSelected(inFirstLaunch, isLogin, navFrom, AccountHelper.SignInMethod.flipboard)
            // When requestCredentials returns false, the empty email form is shown straight away;
            // when it returns true, the form is not filled here.
            if (!loginHelper.requestCredentials(isLogin)) {
                fillCredentials(null)
            }
        }
        // Set up the click for an external service
        phoneButton.setOnClickListener {
            // Each external button passes its own SignInMethod. Results come back through the
            // onExternalServiceLogin callbacks below.
            loginHelper.login(AccountHelper.SignInMethod.facebookaccountkit, inFirstLaunch, isLogin, navFrom)
        }
        googleSsoButton.setOnClickListener {
            loginHelper.login(AccountHelper.SignInMethod.google, inFirstLaunch, isLogin, navFrom)
        }
        facebookSsoButton.setOnClickListener {
            loginHelper.login(AccountHelper.SignInMethod.facebook, inFirstLaunch, isLogin, navFrom)
        }
        twitterSsoButton.setOnClickListener {
            loginHelper.login(AccountHelper.SignInMethod.twitter, inFirstLaunch, isLogin, navFrom)
        }
        samsungSsoButton.setOnClickListener {
            loginHelper.login(AccountHelper.SignInMethod.samsung, inFirstLaunch, isLogin, navFrom)
        }
        // Set up help link.
        helpLinkTextView.setOnClickListener {
            val accountHelpUrl = getAppConfig().AccountHelpURLString
            // With no help URL in the app config, tapping the link does nothing.
            if (accountHelpUrl != null) {
                FlipboardUtil.openUrl(this, FlipboardManager.instance.buildUrl(accountHelpUrl))
            }
        }
        // E-mail next
        emailNextButton.setOnClickListener {
            // When offline, only a no_network failure is logged; no request is sent and the button
            // never enters its loading state.
            if (FirstLaunchHelper.checkNoNetwork(this)) {
                AccountHelper.logLoginFailure(UsageEvent.EventDataType.no_network.name, AccountHelper.SignInMethod.flipboard, isLogin)
                return@setOnClickListener
            }
            emailNextButton.startLoading(if (isLogin) loadingTextSigningIn else loadingTextCreatingAccount)
            // The email is trimmed but the password is not, so spaces in the password are kept.
            val email = usernameOrEmailEditText.getText().toString().trim()
            val password = passwordEditText.getText().toString()
            val resultListener = object : AccountHelper.LoginResultListener {
                override fun onLoginSuccess(signInMethod: AccountHelper.SignInMethod, isLogin: Boolean, credential : AccountHelper.UserCredential?) {
                    loginCompleted = true
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                            .set(UsageEvent.CommonEventData.method, if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()
                    // Passes both flags: the screen mode, and whether the result was an existing
                    // account.
                    FirstLaunchHelper.logPageExit(inFirstLaunch, this@AccountLoginActivity.isLogin, loginPage.usageName, navFrom, signInMethod, isLogin, credential, 1)
                    // TOCBuilder is only updated when the screen was in sign-up mode; the
                    // external-service onLoginSuccess updates it in every mode.
                    if (!this@AccountLoginActivity.isLogin) {
                        TOCBuilder.isExistingUser = isLogin
                        TOCBuilder.signInMethod = signInMethod.name
                    }
                    // The result is acted on only after credential saving completes. An existing
                    // account finishes with showHints true; a new account sets the pending flag
                    // and moves to the details page. For example, a sign-up that returns isLogin
                    // false leaves the activity open on the details page, with the spinner
                    // stopped.
                    loginHelper.saveCredential(credential, object : GoogleApiHelper.CredentialSaveResultListener {
                        override fun onComplete() {
                            if (isLogin) {
                                finishWithResult(true)
                            } else {
                                FlipboardManager.instance.getSharedPrefs().edit().putBoolean(pendingAccountDetailsKey, true).apply()
                                showDetailsInput()
                                emailNextButton.stopLoading()
                            }
                        }
                    })
                }

                // The error dialog style follows the screen mode, not any server flag.
                override fun onLoginError(errorMessage: String?) {
                    emailNextButton.stopLoading()
                    showErrorDialog(this@AccountLoginActivity.isLogin, errorMessage)
                }
            }
            // Both calls report back to resultListener; credentialId is null unless
            // fillCredentials was given a credential.
            if (isLogin) {
                AccountHelper.loginWithEmail(email, password, credentialId, resultListener)
            } else {
                AccountHelper.createAccount(email, password, credentialId, resultListener)
            }
        }
        // Details next
        detailsNextButton.setOnClickListener {
            val fullName = fullNameEditText.getText().toString().trim()
            val avatar = avatarChooserComponent.avatarUrl
            // The username is sent as typed, without trimming, unlike the full name.
            val username = usernameEditText.text.toString()
            // The avatar URL is whatever the chooser holds, and it may be null if none was picked.
            val updateUserInfoObservable = FlipboardManager.instance.updateUserInfo(fullName, avatar, username).applySchedulers().bindTo(this)
            updateUserInfoObservable.subscribe(object : SubscriberAdapter<UserInfo>() {
                override fun onCompleted() {
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                            .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                            .set(UsageEvent.CommonEventData.success, 1)
                            .submit()
                    // The pending flag is cleared only on success. The error path finishes without
                    // clearing it, so the next launch by a non-anonymous user opens the details
                    // page again.
                    FlipboardManager.instance.getSharedPrefs().edit().putBoolean(pendingAccountDetailsKey, false).apply()
                    // showHints is false after sign-up details are saved, so the caller can tell
                    // this result apart from a login to an existing account.
                    finishWithResult(false)
                }

                override fun onError(e: Throwable) {
                    finishWithResult(false)
                }
            })
        }

        // Posted so the layout has a measured height. The content starts shifted down by its full
        // height, then slides up to 0 over 300 ms.
        contentLayout.post {
            contentLayout.setTranslationY(contentLayout.height.toFloat())
            contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
            // The skip applies only to sign-up that was not restored, and only when the test says
            // so. The empty email form is shown first, then the email button's click runs as if
            // the user had tapped it.
            if (!isLogin && !restored && FirstLaunchTest.shouldSkipButtonsPage()) {
                fillCredentials(null)
                emailButton.performClick()
            }
        }
    }

    /** Animates the view out before finishing the activity. */
    override fun finish() {
        // Slides the content back down by its own height over 300 ms and calls the real finish
        // only when the animation ends, so the activity stays alive during the slide.
        contentLayout.animate().translationY(contentLayout.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super@AccountLoginActivity.finish()
            }
        })
    }

    /** Report on firstlaunch if login was incomplete. */
    override fun onDestroy() {
        super<FlipboardActivity>.onDestroy()
        if (!loginCompleted) {
            // Logged with success 0 and no sign-in method or credential, recording the page the
            // user was on when they left.
            FirstLaunchHelper.logPageExit(inFirstLaunch, isLogin, loginPage.usageName, navFrom, null, false, null as AccountHelper.UserCredential?, 0)
        }
    }

    /** Goes back from the email input to the buttons page. */
    override fun onBackPressed() {
        // Only the email page steps back to the buttons, using the reverse of the slide-in
        // animations. From the buttons or details page, Back goes to the default handling, which
        // closes the screen.
        if (loginPage === AccountLoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_out_twothird_left_to_right)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_right_to_left)
            setLoginPage(AccountLoginPage.BUTTONS)
        } else {
            super<FlipboardActivity>.onBackPressed()
        }
    }

    /** Fill in UI depending on login or sign up flow. */
    private fun updateForLoginMode(isLogin: Boolean) {
        // Writes the activity field, so later handlers and dialogs use the forced mode.
        this.isLogin = isLogin
        if (isLogin) {
            buttonsHeaderTextView.setText(R.string.link_flipboard_account)
            emailTitleTextView.setText(R.string.login_title_login_now)
            // Login accepts a username or an email, so only the non-empty rule applies. Sign-up
            // requires the email pattern as well.
            usernameOrEmailEditText.setHint(R.string.username_or_email)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            // The help link is only shown in login mode.
            helpLinkTextView.setVisibility(View.VISIBLE)
        } else {
            buttonsHeaderTextView.setText(R.string.link_flipboard_account_signup)
            emailTitleTextView.setText(R.string.create_account)
            usernameOrEmailEditText.setHint(R.string.email_address)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            usernameOrEmailEditText.addValidator(emailValidator)
            helpLinkTextView.setVisibility(View.GONE)
        }
        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    /** Autofill the credential into UI and switch to email input. */
    public fun fillCredentials(credential: AccountHelper.UserCredential?) {
        // A credential fills email, password and name; null clears all three and the credential
        // id. The field values are replaced on each call, not merged.
        if (credential != null) {
            credentialId = credential.id
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.name)
        } else {
            credentialId = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        // if email field is blank, autofill the device default email account
        if (usernameOrEmailEditText.getText()?.isBlank() ?: true) {
            usernameOrEmailEditText.setText(FlipboardUtil.getDeviceEmail(this))
        }
        // clear errors
        usernameOrEmailEditText.setError(null)
        passwordEditText.setError(null)
        fullNameEditText.setError(null)
        // switch to email input and focus the next empty field
        if (loginPage !== AccountLoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_right_to_left)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_twothird_right_to_left)
            setLoginPage(AccountLoginPage.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (this@AccountLoginActivity.inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper.getEntryMethod())
                    .submit()
        }
        (if (usernameOrEmailEditText.getText()?.isBlank() ?: true) usernameOrEmailEditText else passwordEditText).requestFocus()
    }

    /** Show the details input page. */
    private fun showDetailsInput() {
        // Uses the same forward slide as entering the email page, from either the buttons or the
        // email page.
        viewFlipper.setInAnimation(this, R.anim.slide_in_right_to_left)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_twothird_right_to_left)
        setLoginPage(AccountLoginPage.DETAILS_INPUT)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                .submit()
        focusEmptyField()
    }

    private fun focusEmptyField() {
        // Picks the full name field if it is null or blank; otherwise it picks the username field,
        // even when that one is also empty.
        val firstEmptyField: FLEditText = if (fullNameEditText.getText()?.isBlank() ?: true) fullNameEditText else usernameEditText
        firstEmptyField.clearFocus()
        firstEmptyField.requestFocus()
    }

    /** Forward the activity result to the helper. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<FlipboardActivity>.onActivityResult(requestCode, resultCode, data)
        // External sign-in and credential flows that return through activity results reach
        // loginHelper here.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onExternalServiceLoginSuccess(serviceId: String, token: String, username: String?) {
        // The loading dialog stays up until onLoginSuccess or onLoginError dismisses it, since
        // this activity is the listener for the token exchange.
        showLoading()
        AccountHelper.loginWithExternalService(serviceId, token, username, isLogin, this)
    }

    override fun onExternalServiceLoginFailure(serviceId: String, errorMessage: String?, failureReason: String?) {
        // The failure is logged with the service's sign-in method; onLoginError is reused so that
        // any loading dialog is dismissed and the login-style error dialog is shown.
        AccountHelper.logLoginFailure(failureReason, AccountHelper.toSignInMethod(serviceId), isLogin)
        onLoginError(errorMessage)
    }

    override fun onExternalServiceLoginCancelled(signInMethod: AccountHelper.SignInMethod) {
        // A cancelled sign-in only logs the failure; the page and inputs stay as they were.
        AccountHelper.logLoginFailure(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLogin)
    }

    /**
     * A full stored credential skips the form and signs in directly, behind the loading dialog.
     */
    override fun onCredentialRetrieved(credential: AccountHelper.UserCredential) {
        showLoading()
        AccountHelper.loginWithCredential(credential, this)
    }

    /**
     * A hint, or null, only fills the email form for the user to finish.
     */
    override fun onCredentialHint(credential: AccountHelper.UserCredential?) {
        fillCredentials(credential)
    }

    override fun onCredentialRequestCancelled(signInMethod: AccountHelper.SignInMethod) {
        // Cancelling the credential picker is logged but does not open the email form.
        AccountHelper.logLoginFailure(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, isLogin)
    }

    /**
     * The shared success path for external-service and stored-credential logins. It differs from
     * the email listener in two ways: TOCBuilder is set in every mode, and no credential is saved.
     */
    override fun onLoginSuccess(signInMethod: AccountHelper.SignInMethod, isLogin: Boolean, credential : AccountHelper.UserCredential?) {
        loginCompleted = true
        FirstLaunchHelper.logPageExit(inFirstLaunch, this.isLogin, loginPage.usageName, navFrom, signInMethod, isLogin, credential, 1)

        TOCBuilder.isExistingUser = isLogin
        TOCBuilder.signInMethod = signInMethod.name

        // Exit the progress state.
        dismissLoadingDialog()
        if (isLogin) {
            finishWithResult(true)
        } else {
            // The full name is prefilled from the flipboard account's name when one exists; it
            // stays empty otherwise.
            fullNameEditText.setText(FlipboardManager.instance.getUser().getAccount("flipboard")?.name)
            // Sets the same resume flag as the email sign-up path before showing the details page.
            FlipboardManager.instance.getSharedPrefs().edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, true).apply()
            showDetailsInput()
        }
    }

    override fun onLoginError(errorMessage: String?) {
        dismissLoadingDialog()
        // Always uses the login-style dialog, whatever the current mode.
        showErrorDialog(true, errorMessage)
    }

    private fun showLoading() {
        getLoadingDialog().setMessage(R.string.sign_up_signing_in).build().show()
    }

    private fun showErrorDialog(isLogin: Boolean, errorMessage: String?) {
        // A null or blank message falls back to the internal-error string, so a message of " "
        // shows the generic text.
        val finalErrorMessage = errorMessage?.takeIf { !it.isBlank() } ?: getString(R.string.account_login_error_message_internal_error)
        if (isLogin) {
            val builder = FLAlertDialog.Builder(this)
            builder.setTitle(getString(R.string.account_login_error_dialog_title_login))
            builder.setPositiveButton(R.string.dialog_ok_button, null)
            // The neutral help button is added only when the app config has a help URL; it opens
            // that URL through buildUrl.
            val successCallback = getAppConfig().AccountHelpURLString
            if (successCallback != null) {
                builder.setNeutralButton(R.string.account_login_get_help, DialogInterface.OnClickListener { dialog, position ->
                    FlipboardUtil.openUrl(this, FlipboardManager.instance.buildUrl(successCallback))
                })
            }
            builder.setMessage(finalErrorMessage)
            showAlertDialog(builder)
        } else {
            // Sign-up errors get a plain message dialog titled for account creation.
            DialogHandler.showMessageDialog(this, getString(R.string.account_login_error_dialog_title_create_account), finalErrorMessage, false)
        }
    }

    private fun finishWithResult(showHints: Boolean) {
        // The result is always RESULT_OK; the loggedIntoExistingAccountKey extra carries
        // showHints, which is true only for an existing account.
        setResult(Activity.RESULT_OK, Intent().putExtra(AccountLoginActivity.loggedIntoExistingAccountKey, showHints))
        // Calls the overridden finish, so the slide-out animation plays first.
        finish()
    }

    override fun getActivityName(): String {
        return "account_login"
    }

    private fun setLoginPage(page: AccountLoginPage) {
        loginPage = page
        // The enum's index is the ViewFlipper child position, so the page order in the layout must
        // match the index values.
        viewFlipper.setDisplayedChild(page.index)
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.AccountLoginActivity")
        super<FlipboardActivity>.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.AccountLoginActivity")
        super<FlipboardActivity>.onStart()
    }

    companion object {
        @JvmField
        var loggedIntoExistingAccountKey: String = "logged_into_existing_account"
        @JvmField
        var pendingAccountDetailsKey: String = "pref_pending_account_details"

        private const val EXTRA_IS_LOGIN = "extra_is_login"
        private const val EXTRA_IN_FIRST_LAUNCH = "in_first_launch"
        private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        /** Creates an intent for the sign up flow. */
        public fun createSignUpIntent(context: Context, navFrom: String?): Intent {
            // Sign-up mode, outside first launch, not started from the briefing.
            return createIntent(context, false, false, navFrom, false)
        }

        /**
         * Every starter goes through here, so these four extras are always present on the intent
         * that onCreate reads.
         */
        private fun createIntent(context: Context, isLogin: Boolean, inFirstLaunch: Boolean, navFrom: String?, initializedFromBriefing: Boolean): Intent {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra(AccountLoginActivity.EXTRA_IS_LOGIN, isLogin)
            intent.putExtra(AccountLoginActivity.EXTRA_IN_FIRST_LAUNCH, inFirstLaunch)
            intent.putExtra(AccountLoginActivity.EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing)
            intent.putExtra(AccountLoginActivity.EXTRA_NAV_FROM, navFrom)
            return intent
        }

        /**
         * Starts this activity without waiting for a result.
         */
        @JvmStatic
        public fun start(context: Context, isLogin: Boolean, navFrom: String?) {
            // Started without a result, so the caller never receives the RESULT_OK extra.
            context.startActivity(createIntent(context, isLogin, false, navFrom, false))
        }

        /**
         * Starts this activity for a result with request code 9946.
         */
        @JvmStatic
        public fun startFromActivity(activity: Activity, isLogin: Boolean, navFrom: String?, initializedFromBriefing: Boolean) {
            // Uses the fixed request code 9946, which callers must match in their own
            // onActivityResult.
            launchForResult(activity, isLogin, false, navFrom, 9946, initializedFromBriefing)
        }

        /**
         * Starts this activity for a result; RESULT_OK is set when the login or sign up was successful.
         */
        @JvmStatic
        public fun startForResult(activity: Activity, isLogin: Boolean, inFirstLaunch: Boolean, navFrom: String?, requestCode: Int) {
            launchForResult(activity, isLogin, inFirstLaunch, navFrom, requestCode, false)
        }

        /**
         * Starts this activity for a result without a window transition.
         */
        public fun launchForResult(activity: Activity, isLogin: Boolean, inFirstLaunch: Boolean, navFrom: String?, requestCode: Int, initializedFromBriefing: Boolean) {
            activity.startActivityForResult(createIntent(activity, isLogin, inFirstLaunch, navFrom, initializedFromBriefing), requestCode)
            // Passing 0 and 0 turns off the window transition, leaving the content slide in
            // onCreate as the only entry animation.
            activity.overridePendingTransition(0, 0)
        }
    }
}
