package flipboard.util

import android.app.Activity
import android.content.Intent
import android.view.View
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import android.support.v4.app.DialogFragment

/**
 * Social actions on items and sections: sharing, the web page, saving for later, removing,
 * magazine invites.
 */
object SocialHelper {

    private fun send(activity: Activity, subject: String?, text: String?) {
        if (text == null) {
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, subject))
    }

    /** Shares the item's link and title through another app. */
    @JvmStatic
    fun shareItem(activity: Activity, anchor: View?, section: Section, item: FeedItem, navFrom: String) {
        send(activity, item.title ?: section.getTitle(), item.sourceURL)
    }

    @JvmStatic
    fun shareLink(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        shareItem(activity, null, section, item, navFrom)
    }

    /** Shares a section-link item (a section's page). */
    @JvmStatic
    fun shareSectionItem(activity: Activity, item: FeedItem, section: Section, navFrom: String) {
        shareItem(activity, null, section, item, navFrom)
    }

    @JvmStatic
    fun viewOnWeb(activity: Activity, item: FeedItem) {
        FlipboardUtil.openUrl(activity, item.sourceURL)
    }

    /** Drops the item from the user's sections. */
    @JvmStatic
    fun removeItem(activity: Activity, item: FeedItem, section: Section) {
        FlipboardManager.instance.getUser().removeItem(item)
    }

    /** Hands the item's link to the user's read-later service app. */
    @JvmStatic
    fun saveForLater(activity: Activity, item: FeedItem) {
        val service = FlipboardManager.instance.getUser().readLaterService() ?: return
        send(activity, service.displayName(), item.sourceURL)
    }

    /** Sends the magazine's invite link, signed by the sender. */
    @JvmStatic
    fun sendInvite(activity: Activity, senderName: String?, title: String, url: String?, token: String?) {
        val text = if (url == null) null else listOfNotNull(senderName, title, url).joinToString("\n")
        send(activity, title, text)
    }

    /** A tap on an item: a section item opens its section, any other item its detail screen. */
    @JvmStatic
    fun handleItemClick(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String) {
        if (item.isSection) {
            val link = item.sectionLinks?.firstOrNull() ?: item.sectionID?.let { id -> FeedSectionLink().apply { remoteid = id } }
            if (link != null) {
                ActivityUtil.openSection(activity, link, navFrom)
            }
        } else {
            activity.startActivity(ActivityUtil.createDetailIntent(activity, item, section.meta.remoteid, true, false, navFrom))
        }
    }

    /**
     * Asks for a new caption of an item the user flipped into their magazine [section]; once the
     * server took it, the section shows it.
     */
    @JvmStatic
    fun editItem(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = EditTextDialogFragment()
        dialog.setTitle(R.string.edit_title)
        dialog.setMultiLine()
        dialog.setText(item.text)
        dialog.setPositiveButton(R.string.save)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.dialogListener = object : FLDialogAdapter() {
            override fun onPositiveButtonClicked(fragment: DialogFragment) {
                FlapClient.getClient().editMagazineItem(section.meta.magazineTarget, item.id, dialog.editText.text.toString())
                        .compose(FlapClient.checked())
                        .applySchedulers()
                        .subscribe(object : ObserverAdapter<FlapClient.FlapResponse>() {
                            override fun onNext(response: FlapClient.FlapResponse) {
                                UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.item)
                                        .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
                                        .set(UsageEvent.CommonEventData.target_id, item.id)
                                        .set(UsageEvent.CommonEventData.method, method)
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        .submit()
                                Section.refresh(section, false)
                            }

                            override fun onError(e: Throwable) {
                                activity.toaster.showError(e.message ?: activity.getString(R.string.magazine_edit_error))
                            }
                        })
            }
        }
        dialog.show(activity, "edit_item")
    }

    /** The item's social card: its comments, likes and shares. */
    @JvmStatic
    fun openSocialCard(item: FeedItem, section: Section, activity: Activity, navFrom: String) {
        activity.startActivity(CommentsActivity.newIntent(activity, section, item, navFrom))
    }

    /** Signs in to the service; the callback hears of it only when the sign-in succeeds. */
    @JvmStatic
    fun login(activity: FlipboardActivity, service: ConfigService?, callback: SocialLoginCallback) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
                .putExtra("service", service?.id)
                .putExtra("extra_usage_login_opened_from", "social_card")
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE, object : FlipboardActivity.ActivityResultListener {
            override fun onActivityResult(resultCode: Int, data: Intent?) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onLoggedIn()
                }
            }
        })
    }

    /** Shares the link of a group magazine, where its conversation is. */
    @JvmStatic
    fun shareGroupConversation(section: Section, activity: FlipboardActivity) {
        FlapClient.getSectionShareUrls(activity, section.meta.remoteid, section.getTitle(), section.meta.imageUrl, false)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : ObserverAdapter<android.util.Pair<String?, String?>>() {
                    override fun onNext(urls: android.util.Pair<String?, String?>) {
                        send(activity, section.getTitle(), urls.first)
                    }
                })
    }

    private const val LOGIN_REQUEST_CODE = 10027

    /** Reports items to the content server, once the user confirms. */
    object Reporter {
        /**
         * Asks to confirm the report of type [type]; on yes the item is flagged on the server
         * (when [flagOnServer]) and hidden, then [onConfirm] runs; on no [onCancel] runs.
         */
        @JvmStatic
        fun report(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, flagOnServer: Boolean,
                   onConfirm: View.OnClickListener, onCancel: View.OnClickListener) {
            FlipboardUtil.showConfirmDialog(activity, R.string.report_something, R.string.report_something, R.string.cancel_button, View.OnClickListener { button ->
                if (flagOnServer) {
                    FlapClient.getClient().flagItem(item.socialId, section.meta.remoteid, item.sourceURL, type)
                            .subscribeOnIo()
                            .subscribe(ObserverAdapter())
                    FlipboardManager.instance.getUser().itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.FLAGGED_ITEM, item))
                }
                onConfirm.onClick(button)
            }, onCancel)
        }
    }
}
