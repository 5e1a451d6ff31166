/*
 * Offers the edit, privacy, delete and home-membership actions for magazines and boards, and
 * reports each outcome as a usage event. The flow starts with action sheets built for a section.
 * When an option is picked, it opens a dialog or starts a network or cache request through Flap,
 * FlapClient, ShareHelper or UserDataCache. When that finishes, the result is shown as a toast or
 * dialog, and the result is logged through trackMagazineEdit with success 1 or 0. For title and
 * description edits the call chain is showUserMagazineOptions, then editTitle or editDescription,
 * then showEditDialog, then save. save changes the shared Magazine object in place before the
 * request.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.InputType
import android.util.Pair
import android.view.View
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.FLToast
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.sectionTitleBus
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.AnonymousUserHelper
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.bindTo
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1

/**
 * Saves a new title and description. The progress dialog is not shown at once: it is posted to
 * appear after 500 ms, so a request that answers sooner never flashes a dialog.
 */
fun save(activity: FlipboardActivity, magazine: Magazine, section: Section, title: String, description: String?, data: UsageEvent.MethodEventData, navFrom: String) {
    val manager = FlipboardManager.instance
    val fragment = FLProgressDialogFragment()
    fragment.setMessageRes(R.string.saving)
    fragment.dialogListener = object : FLDialogAdapter() {}
    val runnable = Runnable { fragment.show(activity, "saving") }
    // Removes the pending show first. If the reply arrives before 500 ms, the dialog is then never
    // shown. The dismiss call is skipped once the activity is no longer active.
    fun dismissProgress() {
        FlipboardManager.removeCallbacks(runnable)
        if (activity.isActive) {
            fragment.dismiss()
        }
    }

    // The magazine object is changed before the request so the update carries the new values. On
    // failure these fields take their old values back.
    val oldTitle = magazine.title
    // Both old values are kept so notifyFailure can put back exactly what the user saw before the
    // edit.
    val oldDescription = magazine.description
    magazine.title = title
    magazine.description = description
    // Usage tracking runs in the callback before moving to the main thread. All UI and model
    // updates happen inside runOnMainThread.
    manager.getUser().updateMagazine(magazine, object : Flap.TypedResultObserver<Map<String, Any>> {
        override fun notifySuccess(result: Map<String, Any>?) {
            trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, data, navFrom, 1)
            FlipboardManager.runOnMainThread {
                // This second overload stores the already changed magazine in the user's local
                // data. The network call it follows has already succeeded.
                manager.getUser().updateMagazine(magazine)
                // The section's tiles (home title strip, TOC) show the new title.
                section.meta.title = magazine.title
                // Other views listening on sectionTitleBus refresh their titles from the posted
                // meta.
                sectionTitleBus.post(section.meta)
                dismissProgress()
                activity.toaster.showMessage(activity.getString(R.string.magazine_edited))
                // Marks the section as not dirty once the local copy matches what the server
                // accepted.
                Section.setDirty(section, false)
            }
        }

        override fun notifyFailure(message: String?) {
            trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, data, navFrom, 0)
            FlipboardManager.runOnMainThread {
                // Reverts the in-place changes made before the request, so the Magazine object
                // matches the server again.
                magazine.title = oldTitle
                magazine.description = oldDescription
                dismissProgress()
                activity.toaster.showError(activity.getString(R.string.magazine_edit_error))
            }
        }
    })
    // Posted after updateMagazine is started, so a synchronous reply still finds the runnable to
    // remove.
    FlipboardManager.postDelayed(runnable, 500)
}

/**
 * Runs an add-to-home or remove-from-home observable and shows a loading dialog until it ends.
 * Work is subscribed on the IO scheduler and results are observed on the main thread. Each emitted
 * item logs one success. An error logs a failure.
 */
fun runHomeChange(observable: Observable<out Any>, activity: FlipboardActivity, section: Section, type: UsageEvent.EventDataType, data: UsageEvent.MethodEventData, navFrom: String) {
    val fragment = FLProgressDialogFragment()
    fragment.setMessageRes(R.string.loading)
    fragment.show(activity, "loading")
    // doOnTerminate covers both completion and error, so the loading dialog is dismissed on every
    // path. ObserverAdapter is the final subscriber, so errors have already been handled in
    // doOnError.
    observable.subscribeOnIo()
            .observeOnMainThread()
            .bindTo(activity)
            .doOnNext(Action1<Any> { trackMagazineEdit(section, type, data, navFrom, 1) })
            .doOnError(Action1 { t: Throwable ->
                trackMagazineEdit(section, type, data, navFrom, 0)
                // Hitting the favorites limit gets its own message naming the section. Every other
                // error gets the generic alert.
                if (t is MaxFavoritesReachedException) {
                    showMaxFavoritesError(activity, section.title)
                } else {
                    FLAlertDialogFragment().apply {
                        setTitle(R.string.error_title)
                        setMessage(R.string.error_action_message)
                        show(activity, "error")
                    }
                }
            })
            .doOnTerminate(Action0 { fragment.dismiss() })
            .subscribe(ObserverAdapter<Any>())
}

/**
 * Builds an invite link for this magazine and hands it to the share flow. If the user has no
 * "flipboard" account, only an error toast is shown and no request is made.
 */
fun Magazine.inviteContributor(activity: FlipboardActivity, navFrom: String) {
    val account = FlipboardManager.instance.getUser().getAccount("flipboard")
    if (account == null) {
        FLToast.showError(activity, activity.getString(R.string.activity_not_found))
    } else {
        // Passing the largest cover image URL lets the invite include a picture. A null image
        // simply passes null.
        FlapClient.getInviteUrl(activity, this.remoteid, this.title, this.image?.largestAvailableUrl, true)
                .doOnNext(Action1 { response: Pair<String?, String?> ->
                    val url = response.first
                    // The response pair carries the invite URL first and the token second. Both
                    // can be null, and both go to sendInvite unchanged.
                    val token = response.second
                    SocialHelper.sendInvite(activity, account.name, this.title, url, token)
                    // The invite is logged as an email invite with the URL that was sent.
                    UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                            .set(CommonEventData.magazine_id, this.remoteid)
                            .set(CommonEventData.url, url)
                            .set(CommonEventData.target_id, UsageEvent.InviteTarget.email)
                            .set(CommonEventData.nav_from, navFrom)
                            .submit()
                })
                .subscribe(ObserverAdapter<Pair<String?, String?>>())
    }
}

/**
 * Shows the options sheet for a section. The edit-magazine entry is added only when the current
 * user authored the magazine.
 */
fun showMagazineContentGuide(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.getUser().getMagazineByTarget(section.meta.magazineTarget)
    val sheet = ActionSheet.create(flipboardActivity)
    // The safe-call chain makes a missing magazine or author compare as null, so the owner-only
    // entry is not added for those.
    if (magazine?.author?.userid == FlipboardManager.instance.getUser().uid) {
        sheet.addAction(Format.format(flipboardActivity.getString(R.string.options_edit_magazine), magazine.title)) { showUserMagazineOptions(flipboardActivity, section, magazine, navMethod, navFrom) }
    }
    // Home add/remove and, where allowed, delete are added after the owner entry, so they appear
    // below it.
    sheet.addSectionOptions(flipboardActivity, section, navMethod, navFrom)
    sheet.show()
}

/**
 * Owner-only sheet with six actions: title, description, contributors, cover, privacy and delete.
 * Opening it also logs an enter event for magazine settings.
 */
fun showUserMagazineOptions(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title)) { editTitle(flipboardActivity, section, magazine, navMethod, navFrom) }
    // The description entry uses titleEditDescription as its label. showEditDialog later compares
    // against the same value to tell a description edit from a title edit.
    sheet.addAction(flipboardActivity.getString(titleEditDescription)) { editDescription(flipboardActivity, section, magazine, navMethod, navFrom) }
    sheet.addAction(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) { editContributors(flipboardActivity, section, magazine, navFrom) }
    sheet.addAction(flipboardActivity.getString(R.string.action_sheet_reset_cover)) { resetCover(flipboardActivity, section, magazine, navMethod, navFrom) }
    sheet.addAction(flipboardActivity.getString(R.string.magazine_menu_privacy)) { showPrivacyOptions(flipboardActivity, section, magazine, navMethod, navFrom) }
    // Delete passes the magazine's target directly. This avoids the remoteid lookup that
    // deleteMagazine does.
    sheet.addAction(flipboardActivity.getString(R.string.action_sheet_delete_section), Format.format(flipboardActivity.getString(R.string.magazine_delete), section.title), subtitleColor = ContextCompat.getColor(flipboardActivity, R.color.red)) { deleteMagazineAndUnfavorite(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }
    sheet.show()
    showSectionContentGuide(navMethod, navFrom, null)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set<String>(CommonEventData.section_id, section.meta.remoteid)
            .submit()
}

/**
 * Adds the edit-magazine entry to a carousel overflow sheet, with the same owner check as
 * showMagazineContentGuide. Here the label uses the section title, not the magazine title.
 */
fun ActionSheet.addMagazineCarouselOverflowOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.getUser().getMagazineByTarget(section.meta.magazineTarget)
    if (magazine != null && FlipboardManager.instance.getUser().uid == magazine.author.userid) {
        addAction(Format.format(flipboardActivity.getString(R.string.options_edit_magazine), section.title)) { showUserMagazineOptions(flipboardActivity, section, magazine, navMethod, navFrom) }
    }
}

/**
 * Shows a sheet with a visibility switch. A checked switch means private, so it starts as the
 * opposite of isMagazineVisible.
 */
fun showPrivacyOptions(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Shared between the stream callbacks. doOnTerminate reads it to decide whether to log a
    // failure, because it runs after either doOnNext or doOnError.
    var failed = false
    val sheet = ActionSheet.create(flipboardActivity)
    val view = sheet.inflateActionView(R.layout.view_profile_features)
    val visibilitySwitch = view.findViewById<View>(R.id.visibility_switch) as SwitchCompat
    visibilitySwitch.isChecked = !magazine.isMagazineVisible
    // The condition is true only when the switch disagrees with the stored visibility, which means
    // the user asked for a change. When a failure flips the switch back, the two agree again, so
    // that programmatic toggle does not send a second request.
    visibilitySwitch.setOnCheckedChangeListener { button, _ ->
        if (magazine.isMagazineVisible == visibilitySwitch.isChecked) {
            val fragment = FLProgressDialogFragment()
            fragment.setMessageRes(R.string.saving)
            fragment.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // Example: the magazine is public and the user checks the switch. isMagazineVisible is
            // true and isChecked is true, so the condition passes and privateMagazine is sent.
            val privateMagazine = if (button.isChecked) Section.MagazineVisibility.privateMagazine else Section.MagazineVisibility.publicMagazine
            // The title, description and contributor-invite flag are sent unchanged along with the
            // new visibility key. A null description is sent as an empty string.
            val observable = FlapClient.getClient().updateMagazine(magazine.magazineTarget, privateMagazine.key, magazine.title, magazine.description
                    ?: "", magazine.magazineContributorsCanInviteOthers).subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext(Action1<FlipboardBaseResponse> { response ->
                        if (response.success) {
                            // Only after the server confirms is the local magazine given the new
                            // visibility and stored.
                            failed = false
                            magazine.magazineVisibility = privateMagazine
                            FlipboardManager.instance.getUser().updateMagazine(magazine)
                            flipboardActivity.toaster.showMessage(flipboardActivity.getString(R.string.magazine_edited))
                            Section.setDirty(section, false)
                            trackMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                        } else {
                            // A reply with success false is treated like an error. The switch is
                            // flipped back so it shows the unchanged visibility.
                            failed = true
                            button.isChecked = !button.isChecked
                            flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.magazine_edit_error))
                        }
                    })
                    .doOnError(Action1 { t: Throwable?
                        ->
                        failed = true
                        button.isChecked = !button.isChecked
                        flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.magazine_edit_error))
                    })
                    .doOnTerminate(Action0 {
                        // Success is logged in doOnNext. Only the failure log waits for
                        // termination, where either failure path has already set the flag.
                        if (failed) {
                            trackMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                        }
                        if (flipboardActivity.isActive) {
                            fragment.dismiss()
                        }
                    })
            // SubscriberAdapter ends the chain; results and errors are all handled in the steps
            // above.
            observable.subscribe(SubscriberAdapter<Any>())
        }
    }
    sheet.addCustomView(view)
    sheet.show()
}

/**
 * Section sheets always ask addHomeAction for the delete entry. Whether it actually appears is
 * decided there.
 */
fun ActionSheet.addSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    addHomeAction(activity, section, navMethod, navFrom, true)
}

/**
 * Finds the magazine by the section's remoteid. If none is found, a null target is passed, and
 * after confirmation that leads to the error toast.
 */
fun deleteMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.getUser().getMagazine(section.meta.remoteid)
    deleteMagazineAndUnfavorite(activity, section, navMethod, navFrom, magazine?.magazineTarget)
}

/**
 * Asks for confirmation, then deletes the magazine. If the section is on the user's home, it is
 * removed there first. The remote delete starts only after that removal emits.
 */
fun deleteMagazineAndUnfavorite(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String?) {
    FLAlertDialogFragment().apply {
        setTitle(flipboardActivity.getString(R.string.board_delete))
        setMessage(Format.format(flipboardActivity.getString(R.string.board_delete_confirmation), section.title))
        setPositiveButton(R.string.go_delete)
        setNegativeButton(R.string.cancel)
        dialogListener = object : FLDialogAdapter() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                super.onPositiveButtonClicked(dialog)
                // A null or empty target cannot be deleted remotely, so the user gets the error
                // toast instead.
                if (magazineTarget.isNullOrEmpty().not()) {
                    if (UserDataCache.containsSection(section)) {
                        val fragment = FLProgressDialogFragment()
                        fragment.setMessageRes(R.string.loading)
                        fragment.show(flipboardActivity, " delete_magazine")
                        // The removal uses the "profile" origin, unlike the "toc" origin used by
                        // the home-sheet actions.
                        UserDataCache.removeSections(listOf(section), "profile").subscribeOnIo()
                                .observeOnMainThread()
                                .bindTo(flipboardActivity)
                                .doOnError(Action1<Any> { 
                                    trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                    showMagazineErrorToast(flipboardActivity)
                                })
                                .doOnNext(Action1<Any> { 
                                    trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                    // The remote delete is chained to a successful home removal.
                                    // If the removal fails, the magazine is left in place.
                                    ShareHelper.deleteRemote(flipboardActivity, magazineTarget)
                                })
                                .doOnTerminate(Action0 { fragment.dismiss() })
                                .subscribe(ObserverAdapter<Any>())
                    } else {
                        ShareHelper.deleteRemote(flipboardActivity, magazineTarget)
                    }
                } else {
                    showMagazineErrorToast(flipboardActivity)
                }
            }
        }
        show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
    }
}

fun showMagazineErrorToast(activity: FlipboardActivity) {
    activity.toaster.showError(activity.resources.getString(R.string.remove_from_magazine_failure))
}

/**
 * Resets the magazine cover. On success it logs and shows a toast. On failure it only logs and
 * records the failed edit; the user sees no message.
 */
fun resetCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    ShareHelper.resetCover(magazine, object : Flap.TypedResultObserver<Map<String?, String?>> {
        override fun notifySuccess(result: Map<String?, String?>?) {
            ShareHelper.log.info("successfully reseted the cover - %s", result)
            trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            FLToast.showMessage(flipboardActivity, flipboardActivity.getString(R.string.magazine_edited))
        }

        override fun notifyFailure(message: String?) {
            ShareHelper.log.info("reseting the magazine cover has failed %s", message)
            trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Description editor: multi-line input with sentence capitals and no validator, so an empty
 * description can be saved.
 */
fun editDescription(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val fragment = EditTextDialogFragment()
    fragment.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    fragment.setMultiLine()
    fragment.setText(magazine.description)
    showEditDialog(fragment, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Holds a string resource id. It serves both as the description dialog title and as the marker
 * showEditDialog checks to pick which field to save.
 */
val titleEditDescription = (R.string.magazine_editing_edit_description)


fun editTitle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val fragment = EditTextDialogFragment()
    fragment.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    // The counter and trimming run inside the dialog. The validator below sees the text as the
    // edit field holds it.
    fragment.enableCounter()
    fragment.enableTrim()
    fragment.setText(magazine.title)
    fragment.addValidator(object : METValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            // Titles must be non-empty and shorter than 140 characters. For example, 139
            // characters passes and 140 fails with the empty error message.
            return !isEmpty && text.length < 140
        }
    })
    showEditDialog(fragment, flipboardActivity, magazine, section, R.string.edit_magazine_title, navMethod, navFrom)
}

/**
 * Shared set-up for both editors. It wires save, cancel and back handling, then shows the dialog.
 */
private fun showEditDialog(fragment: EditTextDialogFragment, activity: FlipboardActivity, magazine: Magazine, section: Section, titleRes: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    fragment.setTitleRes(titleRes)
    fragment.setSelectAllOnFocus()
    fragment.setPositiveButton(R.string.save)
    fragment.setNegativeButton(R.string.cancel)
    fragment.dialogListener = object : FLDialogAdapter() {
        // super is not called here, so the dialog stays open until the code below dismisses it.
        // Invalid input keeps it open.
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            val text = fragment.editText
            if (text != null) {
                if (text.validate()) {
                    // Example: editDescription passes titleEditDescription, so the typed text
                    // becomes the description and the current title is kept. editTitle passes
                    // R.string.edit_magazine_title, so the text becomes the title and the
                    // description is kept.
                    if (titleRes == titleEditDescription) {
                        save(activity, magazine, section, magazine.title, text.text.toString(), navMethod, navFrom)
                    } else {
                        save(activity, magazine, section, text.text.toString(), magazine.description, navMethod, navFrom)
                    }
                    dialog.dismiss()
                } else {
                    // Invalid input shakes the field instead of closing, so the user can correct
                    // it.
                    AndroidUtil.shakeAnimator(text).start()
                }
            }
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onCancel(dialog: DialogFragment) {
            // Only dismissal by back or outside touch hides the keyboard here; the button paths
            // just dismiss.
            AndroidUtil.hideSoftKeyboard(activity)
        }
    }
    fragment.show(activity, "edit_dialog")
}

/**
 * Adds either "remove from home" or "add to home", depending on whether UserDataCache already
 * holds the section. When includeDelete is true and the user owns the section, a delete entry is
 * added after it.
 */
fun ActionSheet.addHomeAction(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, includeDelete: Boolean) {
    if (UserDataCache.containsSection(section)) {
        addAction(
                flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                Format.format(flipboardActivity.getString(R.string.remove_from_home_format), section.title),
                subtitleColor = ContextCompat.getColor(flipboardActivity, R.color.red)) {
            // Removing from home asks for confirmation. Adding does not.
            val fragment = FLAlertDialogFragment()
            fragment.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
            fragment.setPositiveButton(R.string.remove)
            fragment.setNegativeButton(R.string.cancel)
            fragment.dialogListener = object : FLDialogAdapter() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    super.onPositiveButtonClicked(dialog)
                    runHomeChange(UserDataCache.removeSections(listOf(section), "toc"), flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                }
            }
            fragment.show(flipboardActivity, "remove_from_home")
        }
    } else {
        addActionRes(R.string.add_to_home) {
            // Anonymous users are asked to sign up, and no cache change is made.
            if (FlipboardManager.instance.getUser().isAnonymous) {
                AnonymousUserHelper.promptSignUp(flipboardActivity, R.string.anonymous_sign_up_add_to_home_title, R.string.anonymous_sign_up_add_to_home_message, "toc")
            } else {
                runHomeChange(UserDataCache.addSection(section, "toc"), flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }
    }
    if (includeDelete) {
        // Boards always count as the user's own. Other sections qualify only if the current user
        // authored the magazine found by its target.
        val isYourMagazine = section.isBoard || FlipboardManager.instance.getUser().getMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.getUser().uid
        // The early return is the last step, so it only skips the delete entry.
        if (!isYourMagazine) return
        addAction(
                flipboardActivity.getString(R.string.action_sheet_delete_section),
                Format.format(flipboardActivity.getString(R.string.magazine_delete), section.title),
                subtitleColor = ContextCompat.getColor(flipboardActivity, R.color.red)) {
            // Boards go through the board-specific confirmation with their board id. Magazines go
            // through deleteMagazine's remoteid lookup.
            if (section.isBoard) {
                confirmDeleteBoard(section, flipboardActivity, section.getBoardId(), navMethod, navFrom)
            } else {
                deleteMagazine(flipboardActivity, section, navMethod, navFrom)
            }
        }
    }
}

/**
 * Offers board, group magazine or magazine creation. Each option starts the same creation activity
 * with its type, passing the caller's isBoard flag and navFrom through unchanged.
 */
fun makeCustomMagazine(activity: FlipboardActivity, isBoard: Boolean, navFrom: String) {
    ActionSheet(activity).apply {
        addActionRes(R.string.create_board, R.string.create_board_description) {
            // All three types use the same request code, so a result handler cannot tell the
            // type from the request code alone.
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Board, isBoard, navFrom, HomeCarouselActivity.CREATE_CUSTOM_MAGAZINE_REQUEST_CODE)
        }
        addActionRes(R.string.create_group, R.string.create_group_description) {
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.GroupMagazine, isBoard, navFrom, HomeCarouselActivity.CREATE_CUSTOM_MAGAZINE_REQUEST_CODE)
        }
        addActionRes(R.string.create_magazine, R.string.create_magazine_description) {
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Magazine, isBoard, navFrom, HomeCarouselActivity.CREATE_CUSTOM_MAGAZINE_REQUEST_CODE)
        }
        show()
    }
}

/**
 * Logs a creation event with failure status and no magazine details.
 */
fun trackMagazineEvent(type: String, navFrom: String?) {
    logMagazineEvent(type, 0, navFrom, null)
}

/**
 * Example: a section with subsections whose remoteids are "a" and "b" gets target_id "a,b". A null
 * section leaves the id, name, section_id and target_id fields null.
 */
fun logMagazineEvent(type: String, success: Int, navFrom: String?, section: TocSection?) {
    createMagazineEvent(type, success, navFrom, section?.remoteid, section?.title)
            .set(CommonEventData.section_id, section?.remoteid)
            .set(CommonEventData.target_id, section?.subsections?.map { it.remoteid }?.joinToString(","))
            .submit()
}

/**
 * Logs the visibility choice with failure status and no magazine id or name.
 */
fun trackVisibilityEvent(visibility: Section.MagazineVisibility, navFrom: String?) {
    submitVisibilityEvent(visibility, 0, navFrom, null, null)
}

fun submitVisibilityEvent(magazineVisibility: Section.MagazineVisibility, success: Int, navFrom: String?, magazineId: String?, magazineName: String?) {
    // Private maps to "private_mag". Any other visibility maps to "public_mag".
    createMagazineEvent(if (magazineVisibility == Section.MagazineVisibility.privateMagazine) "private_mag" else "public_mag", success, navFrom, magazineId, magazineName).submit()
}

/**
 * Builds, but does not submit, a create event in the magazine category. Callers may add fields
 * before submitting.
 */
private fun createMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?): UsageEvent {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.magazine_id, magazineId)
    usageEvent.set(CommonEventData.magazine_name, magazineName)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    return usageEvent
}

/**
 * Logs one magazine edit for the section, using 1 for success and 0 for failure, as every caller
 * in this file does. The edit type, method data and navFrom are recorded as given.
 */
fun trackMagazineEdit(section: Section, type: UsageEvent.EventDataType, data: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    val usageEvent = UsageHelper.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.method, data)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.submit()
}
