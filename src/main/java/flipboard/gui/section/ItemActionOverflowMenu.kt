package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import com.flipboard.bottomsheet.commons.MenuSheetView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActionItemViewHolder
import flipboard.util.ActionSheet
import flipboard.util.FlipboardUtil
import flipboard.util.ImageSave
import flipboard.util.SocialHelper
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Holds the activity, section, item and the navFrom tag for one menu. The sub-sheets and companion
 * factories read these through the instance, so navFrom is reused for every event after the menu
 * opens.
 */
class ItemActionOverflowMenu(private val activity: FlipboardActivity, private val section: Section, private val feedItem: FeedItem, private val navFrom: String) {
    private val sheetView: MenuSheetView? = null

    /**
     * The openNavFrom argument is used only for the opening tap event; every later event uses the
     * constructor's navFrom.
     */
    fun showOverflowMenu(openNavFrom: String) {
        val event = UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, openNavFrom)
        event.submit()

        // The tap event is already submitted at this point, so an item with no type still logs the
        // tap but shows no menu.
        if (feedItem.type == null) {
            return
        }

        val repostOrCommentMenu = ActionSheet.create(activity)

        val itemForFlipboardLike = feedItem.itemForFlipboardLike
        if (itemForFlipboardLike != null) {
            // Label, icon and color come from the primary item's liked state. For example, a liked
            // item shows the liked text in sky blue, and a tap then unlikes it.
            val filled = feedItem.primaryItem.isLiked
            repostOrCommentMenu.addActionRes(if (filled) R.string.liked else R.string.like, 0, if (filled) R.drawable.dialog_like_submenu_sm else R.drawable.dialog_like_sm, if (filled) R.color.sky_blue else R.color.black_75, false, null, true, flipboardLikeAction(itemForFlipboardLike, this))
        }

        // Show less opens its own sheet. That sheet offers less-like-this, off-topic, mute domain
        // and report, and its cancel listener logs an unsuccessful show_less.
        repostOrCommentMenu.addActionRes(R.string.show_less, 0, R.drawable.dialog_party_20, 0, false, null, true, { _ ->
            val showLessEvent = UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
            showLessEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            showLessEvent.submit()

            val lessLikeSheet = ActionSheet.create(activity)
            lessLikeSheet.addActionRes(R.string.less_like_this, 0, 0, 0, false, null, true, { _ ->
                val negativePreferenceObservable = FlapClient.getClient().negativePreferences("url", feedItem.sourceDomain, section.meta.remoteid, System.currentTimeMillis(), false).subscribeOn(Schedulers.io())
                negativePreferenceObservable.subscribe(SubscriberAdapter())

                if (!feedItem.relatedTopics.isEmpty()) {
                    // Insertion order is kept, so the CSV follows tap order. For example, tapping
                    // Cats then Dogs gives "Cats,Dogs", and tapping Cats again leaves "Dogs".
                    val selectedTopics = LinkedHashSet<FeedSectionLink>()
                    val topicsAlert = ActionSheet.create(activity)
                    topicsAlert.addMessage(R.string.topics_header)
                    for (topic in feedItem.relatedTopics) {
                        val actionView = topicsAlert.inflateActionView(R.layout.dialog_row_hide_keyword)
                        val hideKeywordText = actionView.findViewById<FLTextView>(R.id.hide_keyword_text)!!
                        hideKeywordText.text = topic.title
                        val hideButton = actionView.findViewById<FLTextView>(R.id.hide_button)!!
                        hideButton.setText(R.string.hide_button_action)
                        hideButton.setOnClickListener {
                            // Each row stores its selection state on its own view, and
                            // selectedTopics mirrors that state so the confirm handler knows what
                            // to send.
                            actionView.isSelected = !actionView.isSelected()
                            val selected = actionView.isSelected()
                            hideKeywordText.setTextColor(ContextCompat.getColor(activity, if (selected) R.color.sky_blue else R.color.black_75))
                            hideButton.text = activity.resources.getString(if (selected) R.string.hide_button_action_unhide else R.string.hide_button_action)
                            if (selected) {
                                selectedTopics.add(topic)
                            } else {
                                selectedTopics.remove(topic)
                            }
                        }
                        topicsAlert.addCustomView(actionView)
                    }
                    topicsAlert.setConfirmClickListener(View.OnClickListener {
                        val topicsCsv = selectedTopics.joinToString(separator = ",") { it.title }
                        // Success is 1 only when at least one topic was chosen. With none chosen
                        // the CSV is empty, and submitShowLessUsage leaves the target out.
                        submitShowLessUsage(this, !selectedTopics.isEmpty(), "not_interesting", topicsCsv, navFrom)

                        for (topic in selectedTopics) {
                            // Sends one topic-level negative preference request for each selected
                            // topic.
                            val subscriberObservable = FlapClient.getClient().negativePreferences("topic", topic.remoteid, section.meta.remoteid, System.currentTimeMillis(), false).applySchedulers()
                            subscriberObservable.subscribe(SubscriberAdapter())
                        }

                        (FlipboardManager.instance.getUser().itemActionBus).post(User.ItemActionEvent(User.ItemActionMessage.DISINTEREST, feedItem))
                        topicsAlert.dialog.dismiss()
                    })
                    topicsAlert.show()
                } else {
                    (FlipboardManager.instance.getUser().itemActionBus).post(User.ItemActionEvent(User.ItemActionMessage.DISINTEREST, feedItem))
                }
            })

            // Builds the off-topic candidates from the item's related topics. The section's root
            // topic is put first, so it wins over a related topic with the same id.
            val relatedTopics = feedItem.relatedTopics.map { link -> Reportable(link.remoteid, link.title)}.toMutableList()

            val rootTopic = section.meta.rootTopic
            if (rootTopic != null) {
                // The root topic takes the section title, or an ellipsis character when the
                // section has no title.
                relatedTopics.add(0, Reportable(rootTopic, section.title ?: "\u2026"))
            }

            // keep only the first topic for each remote id
            val set = HashSet<String>()
            // The set's add returns false for an id already seen. For example, root "t2" followed
            // by related t1, t2 and t1 keeps only the root and the first t1.
            val distinctTopics = relatedTopics.filterTo(ArrayList<Reportable>()) { set.add(it.remoteId) }

            if (!distinctTopics.isEmpty()) {
                lessLikeSheet.addActionRes(R.string.less_like_from_topics, 0, 0, 0, false, null, true, { _ ->
                    val selectedOffTopics = LinkedHashSet<Reportable>()
                    val offTopicSheet = ActionSheet.create(activity)
                    offTopicSheet.addMessage(R.string.off_topic_message_header)

                    for (topic in distinctTopics) {
                        // closeOnClick is false, so the sheet stays open while rows are toggled.
                        // The listener gets the row holder, which is why the view is cast.
                        offTopicSheet.addAction(Format.format(activity.resources.getString(R.string.off_topic_option, topic.title)), closeOnClick = false, onActionClickListener = { view ->
                            val holder = view as ActionItemViewHolder
                            holder.rowView.isSelected = !holder.rowView.isSelected()
                            val selected = holder.rowView.isSelected()
                            holder.titleView.setTextColor(ContextCompat.getColor(activity, if (selected) R.color.sky_blue else R.color.black_50))
                            holder.checkView.setVisibility(if (selected) View.VISIBLE else View.INVISIBLE)
                            if (selected) {
                                // Reportable does not override equals, so the set matches by
                                // identity. This works because each row always passes the same
                                // instance from distinctTopics.
                                selectedOffTopics.add(topic)
                            } else {
                                selectedOffTopics.remove(topic)
                            }
                        })
                    }

                    offTopicSheet.setConfirmClickListener(View.OnClickListener {
                        val names = ArrayList<String>(selectedOffTopics.size)
                        for (reportable in selectedOffTopics) {
                            names.add(reportable.title)
                        }
                        val topicsCsv = names.joinToString(separator = ",")
                        submitShowLessUsage(this, !selectedOffTopics.isEmpty(), "off_topic", topicsCsv, navFrom)

                        for (reportable in selectedOffTopics) {
                            // Flags the item as off-topic once for each selected topic, using the
                            // item's social id and source URL.
                            val subscriberObservable = FlapClient.getClient().flagItem(feedItem.socialId, reportable.remoteId, feedItem.sourceURL, "offtopic").applySchedulers()
                            subscriberObservable.subscribe(SubscriberAdapter())
                        }

                        // OFF_TOPIC is posted only when at least one topic was flagged.
                        if (!selectedOffTopics.isEmpty()) {
                            (FlipboardManager.instance.getUser().itemActionBus).post(User.ItemActionEvent(User.ItemActionMessage.OFF_TOPIC, feedItem))
                        }
                        offTopicSheet.dialog.dismiss()
                    })

                    offTopicSheet.show()
                })
            }

            if (!feedItem.sourceDomain.isNullOrEmpty()) {
                // Shown only when the item has a source domain. The confirm dialog then posts
                // MUTED_ITEM.
                lessLikeSheet.addAction(Format.format(activity.getString(R.string.mute_domain_format, feedItem.sourceDomain)), onActionClickListener = lessLikeMuteDomainAction(this))
            }

            lessLikeSheet.addActionRes(R.string.report_something, 0, 0, 0, false, null, true, lessLikeReportAction(this))

            lessLikeSheet.setOnCancelListener(lessLikeCancelListener(this))
            lessLikeSheet.show()
        })

        // canShareLink and canShareUrl are separate checks, so an item can offer the share option,
        // the messenger option, both, or neither.
        if (feedItem.canShareLink) {
            repostOrCommentMenu.addActionRes(R.string.share_post, 0, R.drawable.dialog_menu_share_20, 0, false, null, true, { _ -> SocialHelper.shareItem(activity, activity.shareAnchor(), section, feedItem, navFrom) })
        }

        if (feedItem.canShareUrl()) {
            repostOrCommentMenu.addActionRes(R.string.messenger_share_action, 0, R.drawable.dialog_messenger_20, 0, false, null, true, { action ->
                if (FacebookMessengerProxy.isInstalled) {
                    FacebookMessengerProxy.shareItem(section, feedItem)
                } else {
                    SocialHelper.shareLink(activity, feedItem, section, navFrom)
                }
            })
        }

        repostOrCommentMenu.addActionRes(R.string.view_on_web, 0, R.drawable.dialog_menu_external_link_20, 0, false, null, true, { _ ->
            SocialHelper.viewOnWeb(activity, feedItem)
            // The view-on-web event passes the item's service, which the tap and report events
            // leave null.
            UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, feedItem, feedItem.service)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        })

        if (feedItem.canSaveImage()) {
            repostOrCommentMenu.addActionRes(R.string.save_image, 0, R.drawable.dialog_save_20, 0, false, null, true, { action -> ImageSave.saveImage(activity, feedItem, section) })
        }

        // Report is also reachable from the show-less sheet; both entries open the same submenu.
        repostOrCommentMenu.addActionRes(R.string.report_something, 0, R.drawable.dialog_flag_20, 0, false, null, true, { action -> showReportItemSubmenu() })

        val isSectionAuth = section.isOwnedBy(FlipboardManager.instance.getUser())
        val isAuthor = feedItem.isAuthor(FlipboardManager.instance.getUser())
        // A null id means the item cannot be removed from this section, so delete and edit are
        // both hidden.
        val commentable = FlipboardUtil.itemId(section, feedItem)

        if ((isSectionAuth || isAuthor) && commentable != null) {
            repostOrCommentMenu.addActionRes(R.string.delete_item_dialog_title, 0, R.drawable.dialog_remove_20, 0, false, null, true, { action -> SocialHelper.removeItem(activity, feedItem, section) })

            // Only the section owner may edit; an author who does not own the section gets delete
            // only.
            if (isSectionAuth) {
                repostOrCommentMenu.addActionRes(R.string.edit_title, 0, R.drawable.dialog_edit_20, 0, false, null, true, { action -> SocialHelper.editItem(activity, feedItem, section, UsageEvent.MethodEventData.overflow_menu, navFrom) })
            }
        }

        if (User.isReadLaterEnabled()) {
            val defaultService = FlipboardManager.instance.getUser().readLaterService()
            val serviceTitle = defaultService?.displayName()
            // The option appears only when read later is enabled and the user's read-later service
            // has a display name.
            if (serviceTitle != null) {
                repostOrCommentMenu.addAction(Format.format(activity.getString(R.string.save_to_service_format), serviceTitle), icon = ContextCompat.getDrawable(activity, R.drawable.dialog_bookmark_20), onActionClickListener = { action ->
                    SocialHelper.saveForLater(activity, feedItem)
                    UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, feedItem, feedItem.service).submit()
                })
            }
        }

        if (!feedItem.sourceDomain.isNullOrEmpty()) {
            repostOrCommentMenu.addActionRes(R.string.mute_domain, 0, R.drawable.dialog_mute_domain_20, 0, false, null, true, muteDomainAction(this))
        }

        if (sheetView != null) {
            repostOrCommentMenu.addActionRes(R.string.content_guide_editorial_settings_add_to_modal, 0, R.drawable.modals_add_to_magazine_dark_20, 0, false, null, true, { button ->
                activity.bottomSheetLayout.setPeekSheetTranslation(0.0f)
                activity.bottomSheetLayout.showWithSheetView(sheetView)
                activity.onSheetShown()
            })
        }
        repostOrCommentMenu.show()
    }

    /**
     * Logs the report tap, then offers the report categories. Each category passes a server type
     * and a usage target to reportItem, and the two may differ, as with intrusiveads and
     * intrusive_ad.
     */
    fun showReportItemSubmenu() {
        val event = UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        val submenu = ActionSheet.create(activity)
        submenu.addActionRes(R.string.report_offensive, 0, 0, 0, false, null, true, { button -> reportItem("offensive", "offensive") })
        submenu.addActionRes(R.string.report_sensitive, 0, 0, 0, false, null, true, { button -> reportItem("nsfw", "nsfw") })
        submenu.addActionRes(R.string.report_objectionable, 0, 0, 0, false, null, true, { button -> reportItem("objectionable", "objectionable") })
        submenu.addActionRes(R.string.report_copyright_infringement, 0, 0, 0, false, null, true, { button ->
            val copyrightInfringementSheet = ActionSheet.create(activity)
            copyrightInfringementSheet.addActionRes(R.string.report_copyright_action_1, 0, 0, 0, false, null, true, copyrightInfringementAction1(this))
            copyrightInfringementSheet.addActionRes(R.string.report_copyright_action_2, 0, 0, 0, false, null, true, copyrightInfringementAction2(this))
            copyrightInfringementSheet.setOnCancelListener(copyrightInfringementCancelListener(this))
            copyrightInfringementSheet.show()
        })
        submenu.addActionRes(R.string.report_intrusive_ads, 0, 0, 0, false, null, true, { button -> reportItem("intrusiveads", "intrusive_ad") })
        submenu.setOnCancelListener(DialogInterface.OnCancelListener { submitReportUsage(this, false, null, navFrom) })
        submenu.show()

    }

    /**
     * Confirm logs the report with success 1 and cancel with success 0, both with usageType as
     * target_id. The reporting dialog itself is left to the reporter.
     */
    fun reportItem(type: String, usageType: String) {
        val confirmListener = View.OnClickListener { submitReportUsage(this, true, usageType, navFrom) }
        val cancelListener = View.OnClickListener { submitReportUsage(this, false, usageType, navFrom) }
        SocialHelper.Reporter.report(activity, section, feedItem, type, true, confirmListener, cancelListener)
    }

    /**
     * Like reportItem, but confirming also shows a snackbar and opens the URL only once that
     * snackbar is dismissed. The usage event is submitted right away, before the URL opens.
     */
    fun reportItemWithUrl(type: String, usageType: String, url: String) {
        val confirmListener = View.OnClickListener {
            FlipboardUtil.showSnackbar(activity.snackbarAnchor(), activity, R.string.taking_you_to, object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    FlipboardUtil.openUrl(activity, url)
                }
            })
            submitReportUsage(this, true, usageType, navFrom)
        }
        val cancelListener = View.OnClickListener { submitReportUsage(this, false, usageType, navFrom) }

        SocialHelper.Reporter.report(activity, section, feedItem, type, false, confirmListener, cancelListener)
    }

    /**
     * Pairs a topic's remote id with the title shown in off-topic rows and in usage CSVs.
     */
    class Reportable(internal val remoteId: String, internal val title: String)

    /**
     * Runs when the top-level mute is confirmed. It logs a successful show_less with method
     * mute_domain and no target, then posts MUTED_ITEM for the item.
     */
    private class MuteDomainClickListener(private val menu: ItemActionOverflowMenu) : View.OnClickListener {
        override fun onClick(view: View) {
            submitShowLessUsage(menu, true, "mute_domain", null, menu.navFrom)
            (FlipboardManager.instance.getUser().itemActionBus).post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, menu.feedItem))
        }
    }

    /**
     * Runs when the mute from the show-less sheet is confirmed. It logs and posts the same way as
     * the top-level mute listener.
     */
    private class LessLikeMuteDomainClickListener(private val menu: ItemActionOverflowMenu) : View.OnClickListener {
        override fun onClick(view: View) {
            submitShowLessUsage(menu, true, "mute_domain", null, menu.navFrom)
            (FlipboardManager.instance.getUser().itemActionBus).post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, menu.feedItem))
        }
    }

    companion object {
        /**
         * The like or unlike action and the event category are read before toggleLike runs, so the
         * event describes the change being made. The like target goes in as target_item, while the
         * item itself stays the event's subject.
         */
        private fun flipboardLikeAction(itemForFlipboardLike: FeedItem, menu: ItemActionOverflowMenu): (Any?) -> Unit = { action ->
            val event = UsageHelper.createEvent(if (menu.feedItem.isItem) UsageEvent.EventCategory.item else UsageEvent.EventCategory.section, if (menu.feedItem.primaryItem.isLiked) UsageEvent.EventAction.unlike else UsageEvent.EventAction.like, menu.section, menu.feedItem, menu.feedItem.service)
                    .set(UsageEvent.CommonEventData.nav_from, menu.navFrom)
            event.set(UsageEvent.CommonEventData.target_item, itemForFlipboardLike)
            event.submit()

            FlipboardManager.instance.getUser().toggleLike(itemForFlipboardLike, UsageEvent.MethodEventData.overflow_menu.name, menu.section, menu.navFrom, null)
        }

        /**
         * Only the confirm button has a listener; dismissing the dialog does nothing.
         */
        private fun muteDomainAction(menu: ItemActionOverflowMenu): (Any?) -> Unit = { action -> FlipboardUtil.showConfirmDialog(menu.activity, R.string.mute_domain_question, R.string.mute_domain_confirm, R.string.mute_domain_cancel, MuteDomainClickListener(menu), null) }

        private fun lessLikeMuteDomainAction(menu: ItemActionOverflowMenu): (Any?) -> Unit = {action -> FlipboardUtil.showConfirmDialog(menu.activity, R.string.mute_domain_question, R.string.mute_domain_confirm, R.string.mute_domain_cancel, LessLikeMuteDomainClickListener(menu), null)  }

        private fun lessLikeReportAction(menu: ItemActionOverflowMenu): (Any?) -> Unit = { action -> menu.showReportItemSubmenu() }

        /**
         * Cancelling the show-less sheet logs a show_less with success 0 and no method.
         */
        private fun lessLikeCancelListener(menu: ItemActionOverflowMenu): DialogInterface.OnCancelListener = DialogInterface.OnCancelListener { submitShowLessUsage(menu, false, null, null, menu.navFrom) }

        private fun copyrightInfringementAction1(menu: ItemActionOverflowMenu): (Any?) -> Unit = { action ->
            menu.reportItemWithUrl("copyrightinfringement", "copyright_infringement", "https://forms.example/copyright-report")
        }

        private fun copyrightInfringementAction2(menu: ItemActionOverflowMenu): (Any?) -> Unit = { action ->
            menu.reportItemWithUrl("copyrightinfringement", "copyright_infringement", "http://www.chillingeffects.org/dmca512/notice.cgi")
        }

        private fun copyrightInfringementCancelListener(menu: ItemActionOverflowMenu): DialogInterface.OnCancelListener = DialogInterface.OnCancelListener { submitReportUsage(menu, false, "copyright_infringement", menu.navFrom) }

        /**
         * Success is stored as 1 or 0. The target may be null, as when the report submenu is
         * cancelled.
         */
        private fun submitReportUsage(menu: ItemActionOverflowMenu, success: Boolean, target: String?, navFrom: String?) {
            val event = UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, menu.section, menu.feedItem, null)
            event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            event.set<String>(UsageEvent.CommonEventData.nav_from, navFrom)
            event.set<String>(UsageEvent.CommonEventData.target_id, target)
            event.submit()
        }

        private fun submitShowLessUsage(menu: ItemActionOverflowMenu, success: Boolean, method: String?, target: String?, navFrom: String?) {
            val event = UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, menu.section, menu.feedItem, null)
                    .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                    .set<String>(UsageEvent.CommonEventData.method, method)
                    .set<String>(UsageEvent.CommonEventData.nav_from, navFrom)

            // An empty CSV is left out, so a confirm with nothing selected records success 0 with
            // no target_id.
            if (!target.isNullOrEmpty()) {
                event.set<String>(UsageEvent.CommonEventData.target_id, target)
            }

            event.submit()
        }

    }
}
