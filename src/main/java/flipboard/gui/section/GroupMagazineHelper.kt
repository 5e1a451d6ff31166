/*
 * Runs the contributor-invite flow for a group magazine and the flow for leaving one.
 * handleContributorInvite branches on the user: a logged-out user is sent to the first-launch
 * screen, a guest sees a sign-up upsell followed by the confirmation dialog, and a regular user
 * goes straight to confirmation. Accepting logs a usage event and sends the request on the io
 * scheduler, handling the result on the main thread. On success it syncs and shows a success
 * alert, refreshing an empty section first. On failure it offers a retry. Dismissing these dialogs
 * without accepting finishes the activity when the section is not followed.
 */
package flipboard.gui.section

import android.content.Intent
import android.support.v4.app.DialogFragment

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.Commentary
import flipboard.model.Invite
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/** Creates an alert dialog with a fixed title and the given message.  */
private fun createSimpleAlert(message: String): FLAlertDialogFragment {
    return createAlertFragment(R.string.done, message)
}

/** Shows the given alert dialog.  */
private fun showFragment(activity: FlipboardActivity, fragment: FLAlertDialogFragment) {
    // The alert is shown only while the activity is still running.
    showAcceptInviteFragment(activity, fragment)
}

/** Shows the alert telling the user that the invite was accepted.  */
private fun showInviteAlert(activity: FlipboardActivity, invite: Invite) {
    val message = Format.format(activity.getString(R.string.accept_invite_success_message), invite.title)
    // A title id of 0 leaves the alert untitled, because createAlertFragment sets a title only for
    // ids above 0.
    val alertFragment = createAlertFragment(0, message)
    alertFragment.setPositiveButton(R.string.accept_invite_success_button)
    showAcceptInviteFragment(activity, alertFragment)
}

/** Helper function for showing the initial confirmation dialog.  */
private fun confirmContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    showAcceptInviteDialog(activity, section, invite)
}

/** Helper function for accepting an invitation.  */
private fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // The event is submitted before the request is made, so it is recorded whether or not the
    // accept succeeds.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.meta.getRemoteid())
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
            .submit()

    // Work runs on the io scheduler and results are observed on the main thread, so the callbacks
    // below can show dialogs directly.
    FlapClient.getClient().acceptInviteToContribute(invite.magazineTarget, invite.inviteToken).compose(FlapClient.checked()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnCompleted(Action0 {
                // First-launch completion and its sync run before the general section sync.
                if (FlipboardManager.isFirstLaunch()) {
                    FlipboardManager.instance.completeFirstLaunch()
                    FlipboardManager.instance.getUser().syncAfterFirstLaunch()
                }
                FlipboardManager.instance.getUser().syncSections()
                // Check if the newly accepted section needs to be refreshed or not.
                if (!section.items.asSequence().filter { !it.isSectionCover }.any()) {
                    // The observer removes itself on the first end message, so the success alert
                    // is shown once. It then posts the alert to the main thread.
                    section.addObserver(object : Observer<Section, Section.Message, Any> {
                        override fun notify(observable: Section, msg: Section.Message, arg: Any?) {
                            if (msg.isEndMessage) {
                                observable.removeObserver(this)
                                FlipboardManager.runOnMainThread { showInviteAlert(activity, invite) }
                            }
                        }
                    })
                    // The refresh starts only after the observer is registered, so its end message
                    // cannot be missed.
                    Section.refresh(section, false)
                } else {
                    showInviteAlert(activity, invite)
                }
            })
            .doOnError(Action1<Throwable> {
                val message = activity.getString(R.string.failed_to_accept_invite)
                val errorFragment = createSimpleAlert(message)
                errorFragment.setPositiveButton(R.string.retry_button)
                errorFragment.dialogListener = object : FLDialogAdapter() {
                    // Retry calls the whole accept path again, so the usage event and the request
                    // are sent again. A further failure builds a new retry dialog.
                    override fun onPositiveButtonClicked(fragment: DialogFragment?) = acceptContributorInvite(activity, section, invite)
                }
                showFragment(activity, errorFragment)
            })
            .subscribe(ObserverAdapter())
}

/**
 * Handles a contributor invite, depending on whether the user is logged out, a guest or a
 * regular user.
 */
fun handleContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Does nothing if the activity is no longer running.
    if (!activity.isRunning()) return
    val currentUser = FlipboardManager.instance.getUser()
    if (!currentUser.isLoggedIn()) { // Logged out
        FlipboardManager.instance.sharedPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        // Redirect to the first launch screen
        val loginIntent = ActivityUtil.createFirstLaunchIntent(activity)
        // Reorders an existing first-launch screen to the front and flags it as an invite login,
        // then finishes the current activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        loginIntent.putExtra(FlipboardManager.EXTRA_INVITE_LOGIN, true)
        activity.startActivity(loginIntent)
        activity.finish()
    } else if (currentUser.isGuest()) { // Logged in guest
        val upsellDialog = FLAlertDialogFragment()
        upsellDialog.setTitle(R.string.accept_invite_contribute_upsell_title)
        upsellDialog.setMessage(Format.format(activity.getString(R.string.accept_invite_contribute_upsell_message), invite.title))
        upsellDialog.setPositiveButton(R.string.accept_invite_contribute_upsell_button)
        upsellDialog.setNegativeButton(R.string.cancel_button)
        upsellDialog.dialogListener = (object : FLDialogAdapter() {
            override fun onPositiveButtonClicked(fragment: DialogFragment?) { // Sign up
                val signUpIntent = AccountLoginActivity.createSignUpIntent(activity, "invite")
                // The invite travels to the sign-up screen as its toString form.
                signUpIntent.putExtra(GroupMagazineHelper.EXTRA_INVITE, invite.toString())
                // The confirmation dialog is shown again for any result code, including a
                // cancelled sign-up.
                activity.startActivityForResult(signUpIntent, 10026, object : FlipboardActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        // Ask the user again to accept the invite
                        confirmContributorInvite(activity, section, invite)
                    }
                })
            }

            override fun onNegativeButtonClicked(fragment: DialogFragment?) { // Cancel
                // Cancelling leaves the screen only when the user does not follow the section.
                if (!section.isFollowed()) {
                    activity.finish()
                }
            }
        })
        upsellDialog.show(activity.supportFragmentManager, "create_for_invite")
    } else { // Logged in regular user
        confirmContributorInvite(activity, section, invite)
    }
}

private fun showAcceptInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    val alert = FLAlertDialogFragment()
    alert.setTitle(Format.format(activity.getString(R.string.accept_invite_dialog_message), invite.authorDisplayName, invite.title))
    alert.setPositiveButton(R.string.accept_invite_dialog_accept_button)
    alert.setNegativeButton(R.string.cancel_button)
    alert.dialogListener = (object : FLDialogAdapter() {
        // Set on accept so that the dismissal following the click does not finish the activity.
        private var accepted: Boolean = false

        override fun onPositiveButtonClicked(fragment: DialogFragment?) { // Accept
            acceptContributorInvite(activity, section, invite)
            accepted = true
        }

        override fun onDialogDismissed(fragment: DialogFragment?) { // dismiss
            if (!accepted && !section.isFollowed()) {
                activity.finish()
            }
        }
    })
    alert.show(activity.supportFragmentManager, "accept_invite")
}

/** Helper function for creating any alert fragment.  */
private fun createAlertFragment(titleId: Int, message: String): FLAlertDialogFragment {
    val alert = FLAlertDialogFragment()
    alert.setMessage(message)
    // Zero or negative ids leave the title unset.
    if (titleId > 0) {
        alert.setTitle(titleId)
    }
    return alert
}

/** Helper function for showing the created alert.  */
private fun showAcceptInviteFragment(activity: FlipboardActivity, fragment: FLAlertDialogFragment) {
    if (activity.isRunning()) {
        fragment.show(activity.supportFragmentManager, "accept_invite")
    }
}

/**
 * Shows a dialog that lets the current user stop contributing to the magazine of the section.
 */
fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // Prefixes the remote id with "auth/" when it lacks it, so "abc" becomes "auth/abc" and
    // "auth/abc" stays as it is, before looking up the user's magazine.
    var remoteId = section.meta.getRemoteid()
    if (!remoteId.startsWith("auth/")) {
        remoteId = "auth/" + remoteId
    }
    // Returns silently if the user has no such magazine or the magazine has no target.
    val magazine = FlipboardManager.instance.getUser().getMagazine(remoteId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return

    val contributors = section.contributors
    var selfAsContributor: Commentary? = null

    val currentUserId = FlipboardManager.instance.getUser().uid
    if (contributors != null) {
        // Takes the first contributor whose userid matches the current user. A null contributor
        // list leaves selfAsContributor null.
        for (contributor in contributors) {
            if (contributor.userid == currentUserId) {
                selfAsContributor = contributor
                break
            }
        }
    }

    // No dialog is shown unless the current user is among the contributors.
    if (selfAsContributor != null) {
        val leaveMagazineDialog = FLAlertDialogFragment()
        leaveMagazineDialog.setTitle(R.string.leave_group_magazine_dialog_title)
        var message = activity.getString(R.string.leave_group_magazine_dialog_message)
        // Fills the section title in with String.format, not the Format.format used by the invite
        // dialogs.
        message = String.format(message, section.getTitle())
        leaveMagazineDialog.setMessage(message)
        leaveMagazineDialog.setPositiveButton(R.string.leave_group_magazine_dialog_remove_button)
        leaveMagazineDialog.setNegativeButton(R.string.cancel_button)
        // The listener receives the magazine and its target so it can carry out the removal.
        leaveMagazineDialog.dialogListener = LeaveMagazineDialogListener(activity, section, magazineTarget, magazine)
        leaveMagazineDialog.show(activity, "remove_self_from_contributors")
    }
}
