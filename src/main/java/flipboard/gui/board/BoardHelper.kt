/*
 * Drives board management from a FlipboardActivity: confirming and deleting a board, editing its
 * title or description, opening the customizer bottom sheet, building option action sheets, and
 * excluding a franchise item from a board. Each server call goes through FlapClient, runs on the
 * IO scheduler, and delivers results on the main thread. A progress dialog is shown before the
 * call and dismissed in doOnTerminate, but only while the activity is still running. Deletion runs
 * confirmDeleteBoard, then an optional cache removal, then deleteBoard, which posts BOARD_REMOVED
 * on success. Editing runs editBoardTitleAndDescription, which fetches current board info, then
 * showEditDialog, then save, which sends the fetched version back.
 */
@file:JvmName("BoardHelper")

package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.gui.EduSheet
import flipboard.gui.FLToast
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.bindTo
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * Nothing is deleted until the alert's positive button is pressed. boardId may be null and is
 * passed unchanged to the server call in deleteBoard.
 */
fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String?,
                       navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val alert = FLAlertDialogFragment()
    alert.setTitle(activity.getString(2131427574))
    alert.setMessage(Format.format(activity.getString(2131427573), section.title))
    alert.setPositiveButton(2131427572)
    alert.setNegativeButton(2131427512)
    alert.dialogListener = object : FLDialogAdapter() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            super.onPositiveButtonClicked(dialog)
            // The loading dialog is created only after confirmation. If the cache removal fails,
            // that branch dismisses it directly; otherwise deleteBoard dismisses it when its
            // request ends.
            val loading = FLProgressDialogFragment()
            loading.setMessageRes(2131427884)
            loading.show(activity, "delete_board_loading")
            // A cached board is removed from the profile cache before it is deleted on the server
            if (UserDataCache.containsSection(section)) {
                UserDataCache.removeSections(listOf(section), "profile")
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .bindTo(activity)
                    .doOnError(Action1 {
                        // The edit is tracked with 0 on failure and 1 on success. When the cache
                        // removal fails, the server delete is never attempted.
                        trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                        loading.dismiss()
                        showMagazineErrorToast(activity)
                    })
                    .doOnNext(Action1 {
                        // The server delete starts only after the cache removal has emitted, so
                        // the two steps run strictly in sequence.
                        trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                        deleteBoard(boardId, activity, section, loading)
                    })
                    .subscribe(ObserverAdapter<FlipboardBaseResponse>())
            } else {
                deleteBoard(boardId, activity, section, loading)
            }
        }
    }
    alert.show(activity, "delete_board")
}

private fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section,
                        fragment: FLProgressDialogFragment) {
    // A failure can show up in two ways: a response with success false, or a stream error. Both
    // show the same error toast, and neither posts an event.
    val deleteObservable = FlapClient.getClient().deleteBoard(boardId)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext(Action1 { response ->
            if (response.success) {
                // The removed section rides on the event, so subscribers to the user's event bus
                // can tell which board went away.
                FlipboardManager.instance.getUser().eventBus.post(User.UserEvent(User.Message.BOARD_REMOVED, FlipboardManager.instance.getUser(), section))
            } else {
                showMagazineErrorToast(activity)
            }
        })
        .doOnError(Action1 { showMagazineErrorToast(activity) })
        .doOnTerminate(Action0 { if (activity.isRunning()) fragment.dismiss() })

    // The request and all the doOn callbacks above run only once this subscribe call is made.
    deleteObservable.subscribe(SubscriberAdapter<Any?>())
}

/**
 * Wraps the customizer with a no-op dismissal callback, for the carousel overflow entry, which
 * needs no follow-up.
 */
private fun showCustomizationSheet(activity: FlipboardActivity, section: Section,
                                   navMethod: UsageEvent.MethodEventData, navFrom: String) {
    showBoardCustomizer(activity, section, navMethod, navFrom, { })
}

fun showBoardCustomizer(activity: FlipboardActivity, section: Section,
                        navMethod: UsageEvent.MethodEventData, navFrom: String,
                        onSheetDismissedCallback: () -> Unit = {}) {
    // Any sheet already open is dismissed first, so the customizer replaces it rather than
    // stacking on it.
    activity.bottomSheetLayout.dismissSheet()

    // The presenter supplies both the sheet content and the separate header button. It receives
    // the dismissal callback so the caller can react when the sheet closes.
    val presenter = BoardCustomizePresenter(section, activity, activity.bottomSheetLayout, navMethod, navFrom,
            onSheetDismissedCallback)
    val customizeSheetHeader = presenter.headerButton

    // The sheet peeks at two thirds of the layout height. For example, a 1800px layout gives a
    // 1200px peek translation.
    activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height * 2f / 3)
    activity.bottomSheetLayout.showWithSheetView(presenter.contentView, object : BaseViewTransformer() {
        // Example: at translationY 1200 with a 150px header, the header's y becomes 1050, directly
        // above the sheet's top edge.
        public override fun transformView(translationY: Float, maxTranslation: Float,
                              parent: BottomSheetLayout, child: View) {
            // Keeps the header button sitting on top of the sheet while it moves
            customizeSheetHeader.y = translationY - customizeSheetHeader.height
        }
    })

    // This call passes the activity and section, unlike the call in showTocBagBoardOptions, which
    // passes only the navigation data and subsections.
    showSectionContentGuide(navMethod, navFrom, section.meta.subsections, activity, section)
}

fun showBagBoardOptions(activity: FlipboardActivity, section: Section,
                        navMethod: UsageEvent.MethodEventData,
                        navFrom: String) {
    // Both edit actions call the same function, and the isTitle flag decides which field is
    // edited. The remaining entries come from addSectionOptions.
    val actionSheet = ActionSheet.create(activity)

    actionSheet.addAction(activity.getString(2131427898)) {
        editBoardTitleAndDescription(activity, section, true, navMethod, navFrom)
    }
    actionSheet.addAction(activity.getString(titleEditDescription)) {
        editBoardTitleAndDescription(activity, section, false, navMethod, navFrom)
    }

    actionSheet.addSectionOptions(activity, section, navMethod, navFrom)

    actionSheet.show()

    // The settings-enter event is submitted as soon as the sheet is shown, whether or not an
    // action is then picked. It carries the section's remote id.
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
            .submit()
}

fun showTocBagBoardOptions(activity: FlipboardActivity, section: Section,
                           navMethod: UsageEvent.MethodEventData,
                           navFrom: String) {
    // The table-of-contents variant adds actions for editing sources and for deleting. It has no
    // addSectionOptions entries and submits no usage event.
    val actionSheet = ActionSheet.create(activity)

    actionSheet.addAction(activity.getString(2131427898)) {
        editBoardTitleAndDescription(activity, section, true, navMethod, navFrom)
    }
    actionSheet.addAction(activity.getString(titleEditDescription)) {
        editBoardTitleAndDescription(activity, section, false, navMethod, navFrom)
    }
    actionSheet.addAction(activity.getString(2131427448)) { editSectionSources(activity, section, navMethod, navFrom) }
    // The delete entry shows a subtitle formatted with the section title, tinted with a fixed
    // color. Tapping it opens the same confirmation flow as confirmDeleteBoard, using the
    // section's own board id.
    actionSheet.addAction(activity.getString(2131427445), Format.format(
            activity.getString(2131427446), section.title),
            subtitleColor = ContextCompat.getColor(activity,
                    2131820652)) { confirmDeleteBoard(section, activity, section.getBoardId(),
            navMethod, navFrom) }
    actionSheet.show()

    showSectionContentGuide(navMethod, navFrom, section.meta.subsections)
}

fun ActionSheet.addBoardCarouselOverflowOptions(activity: FlipboardActivity,
                                                section: Section, navMethod: UsageEvent.MethodEventData,
                                                navFrom: String) {
    // Bag boards get an entry that opens the full table-of-contents options sheet. Every other
    // section gets a single customize entry with a tinted icon.
    if (section.isBagBoard()) {
        val title = Format.format(activity.getString(2131427447), section.title)
        addAction(title) {
            showTocBagBoardOptions(activity, section, navMethod, navFrom)
        }
    } else {
        val drawable = ContextCompat.getDrawable(activity, 2130837889)!!
        drawable.colorFilter = ColorFilterUtil.createColorFilter(activity, 2131820567)
        val iconSizePx = activity.resources.getDimensionPixelSize(2131689970)
        // The bounds are square, with both sides set from one dimension resource, so the icon has
        // an explicit size when the action draws it.
        drawable.setBounds(0, 0, iconSizePx, iconSizePx)

        addActionRes(2131427901, 0, 0, 2131820567, false,
                drawable) { showCustomizationSheet(activity, section, navMethod, navFrom) }
    }
}

/**
 * Shows a one-entry action sheet. Choosing the entry opens an EduSheet, and only its positive
 * button contacts the server.
 */
fun optOut(activity: FlipboardActivity, section: Section, item: FeedItem,
           featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    val actionSheet = ActionSheet.create(activity)

    val title = Format.format(activity.resources.getString(2131427730), franchiseTitle)
    actionSheet.addAction(title) {
        val description = Format.format(activity.resources.getString(2131427706),
                franchiseTitle, section.title)

        // This flag is set inside flatMap on the IO thread and read later in doOnNext on the main
        // thread. It records whether board info came back non-empty and the exclusion request was
        // issued.
        var boardExcluded = false
        val eduSheet = EduSheet.create(activity, activity.resources.getString(2131427707), description)
        eduSheet.setPositiveButton(2131427963) {
            // Board info is fetched first because updateBoardAddExclusion needs the version taken
            // from the first result.
            FlapClient.getClient().getBoardInfo(section.getBoardId())
                    .subscribeOnIo()
                    .flatMap(Func1 { boardsResponse: BoardsResponse ->
                        if (boardsResponse.results.isNotEmpty()) {
                            boardExcluded = true
                            FlapClient.getClient().updateBoardAddExclusion(section.getBoardId(),
                                    featureSectionLink.remoteid, boardsResponse.results.first().version)
                        } else {
                            // Emitting a single null keeps the stream going, so doOnNext still
                            // runs. With boardExcluded false, the user sees the error toast
                            // instead of a silent no-op.
                            Observable.just(null)
                        }
                    })
                    .observeOnMainThread()
                    .doOnNext(Action1 {
                        if (boardExcluded) {
                            // The item is removed from the user's data only when the exclusion
                            // request was issued and emitted a value.
                            FlipboardManager.instance.getUser().removeItem(item)
                        } else {
                            FLToast(activity).showError(activity.getString(2131427537))
                        }
                    })
                    .doOnError(Action1 { FLToast(activity).showError(activity.getString(2131427537)) })
                    .subscribe(ObserverAdapter())
        }
        eduSheet.setNegativeButton(2131428217)
        eduSheet.show()
    }
    actionSheet.show()
}

private fun save(activity: FlipboardActivity, section: Section, updateSection: TocSection, title: String,
                 description: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val loading = FLProgressDialogFragment()
    loading.setMessageRes(2131427583)
    // Cancelling only closes the dialog. The request chain keeps running, and its success or error
    // callbacks still fire.
    loading.dialogListener = object : FLDialogAdapter() {
        override fun onCancel(dialog: DialogFragment) = dialog.dismiss()
    }
    loading.show(activity, "saving_board")
    // The version from the fetched TocSection is sent along with the new title and description.
    FlapClient.getClient().updateBoardTitleAndDescription(updateSection.boardId, title, description, updateSection.version)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext(Action1 { flipboardBaseResponse ->
                trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description,
                        navMethod, navFrom, 1)
                val toast = activity.getToast()
                toast.showSuccess(activity.getString(2131427576))
                // After a successful save, the section is refreshed through Section.refresh with
                // false as its second argument.
                Section.refresh(section, false)
            })
            .doOnError(Action1 { e ->
                trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description,
                        navMethod, navFrom, 0)
                val toast = activity.getToast()
                toast.showError(activity.getString(2131427580))
            })
            .doOnTerminate(Action0 {
                if (activity.isRunning()) {
                    loading.dismiss()
                }
            })
            .subscribe(ObserverAdapter<FlipboardBaseResponse>())
}

private fun showEditDialog(editDialog: EditTextDialogFragment, activity: FlipboardActivity, section: Section,
                           updateSection: TocSection, isTitle: Boolean,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Board info arrives asynchronously, so the dialog is shown only if the activity is still
    // running by then. Otherwise nothing happens.
    if (activity.isRunning()) {
        editDialog.setTitleRes(if (isTitle) 2131427581 else 2131427897)
        editDialog.setAutoShowKeyboard()
        editDialog.setPositiveButton(2131427963)
        editDialog.setNegativeButton(2131427512)
        editDialog.dialogListener = object : FLDialogAdapter() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // If the edit text is null, the positive button does nothing and the dialog stays
                // open.
                val editTitleView = editDialog.getEditText()
                if (editTitleView != null) {
                    if (editTitleView.validate()) {
                        if (isTitle) {
                            // Only the edited field takes the typed text. The other field is
                            // resent unchanged from updateSection, because save always sends both.
                            save(activity, section, updateSection, editTitleView.text.toString(),
                                    updateSection.description, navMethod, navFrom)
                        } else {
                            save(activity, section, updateSection, updateSection.title,
                                    editTitleView.text.toString(), navMethod, navFrom)
                        }
                        // The dialog closes right after save starts, and save shows its own
                        // loading dialog.
                        dialog.dismiss()
                    } else {
                        // Text that fails validation leaves the dialog open and shakes the field
                        // instead of saving.
                        AndroidUtil.shakeAnimator(editTitleView).start()
                    }
                }
            }

            override fun onNegativeButtonClicked(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDialogDismissed(dialog: DialogFragment) {
                // The soft keyboard is hidden on every dismissal, whether by a button or
                // otherwise, because the dialog opens it automatically.
                AndroidUtil.hideSoftKeyboard(activity)
            }
        }
        editDialog.show(activity, "edit_dialog")
    }
}

fun editBoardTitleAndDescription(activity: FlipboardActivity, section: Section, isTitle: Boolean,
                                 navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val loading = FLProgressDialogFragment()
    loading.setMessageRes(2131427884)
    loading.show(activity, "edit_board")
    // Current board info is fetched first, so the dialog starts from the server's title or
    // description, and save gets the matching version.
    FlapClient.getClient().getBoardInfo(section.getBoardId())
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext(Action1 { response ->
                val updateSection = response.results.first()

                val editDialog = EditTextDialogFragment()
                if (isTitle) {
                    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    editDialog.setSingleLine()
                    editDialog.setRequired()
                    editDialog.setText(updateSection.title)
                    // A title is valid only if it is non-empty and shorter than 140 characters.
                    // For example, 139 characters passes and 140 fails.
                    editDialog.addValidator(object : METValidator("") {
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                            return (!isEmpty) && text.length < 140
                        }
                    })
                } else {
                    // The description gets no validator and no required flag, so it may be saved
                    // empty.
                    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    editDialog.setMultiLine()
                    editDialog.setText(updateSection.description)
                }
                showEditDialog(editDialog, activity, section, updateSection,
                        isTitle, navMethod, navFrom)
            })
            .doOnError(Action1 {
                val toast = activity.getToast()
                toast.showError(activity.getString(2131427580))
            })
            .doOnTerminate(Action0 {
                // The loading dialog is dismissed on both success and failure, but only while the
                // activity is running.
                if (activity.isRunning()) {
                    loading.dismiss()
                }
            })
            .subscribe(ObserverAdapter<BoardsResponse>())
}

/**
 * Offers a newly created board's customizer; onDone runs when the sheet closes.
 */
fun showPersonalization(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                        navFrom: String, onDone: () -> Unit) {
    // Because this goes through showBoardCustomizer, any bottom sheet already open is dismissed
    // before the customizer appears.
    showBoardCustomizer(activity, section, navMethod, navFrom, onDone)
}
