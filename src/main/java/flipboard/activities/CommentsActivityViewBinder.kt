/*
 * Binds the input container, input and fab of CommentsActivity and reads two spacing dimensions
 * into it. It also gives the fab a debounced click handler that either starts a login or posts the
 * comment. The returned InnerUnbinder holds the fab so that unbinding can remove that listener.
 */
package flipboard.activities

import android.content.Intent
import android.view.View

import butterknife.Unbinder
import butterknife.internal.DebouncingOnClickListener
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R
import flipboard.model.FlapObjectResult
import flipboard.service.DialogHandler
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.io.NetworkManager
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.AnonymousUserHelper
import flipboard.util.SocialHelper
import flipboard.util.SocialLoginCallback

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// ButterKnife looks this class up by name, so it keeps the generated binder name
class `CommentsActivity$$ViewBinder`<T : CommentsActivity> : ViewBinder<T> {

    override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        val unbinder = InnerUnbinder(target)

        target.inputContainer = finder.findRequiredView(source, R.id.input_container, "field 'inputContainer'")
        target.input = finder.castView(finder.findRequiredView(source, R.id.input, "field 'input'"),
                R.id.input, "field 'input'")
        // The same view backs both the fab field and the click binding, so it is also kept in the
        // unbinder.
        val view = finder.findRequiredView<View>(source, R.id.fab, "field 'fab' and method 'addNewComment'")
        unbinder.fab = view
        target.fab = finder.castView(view, R.id.fab, "field 'fab'")
        view.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                // When the user has no account for the config service's id, the default service
                // prompts anonymous sign-up and any other service starts its social login. Nothing
                // is posted in either case.
                if (target.flipboardManager.getUser().getAccount(target.configService!!.id) == null) {
                    if ("flipboard" == target.configService!!.id) {
                        AnonymousUserHelper.promptSignUp(target, "social_card_view")

                    } else {
                        SocialHelper.login(target,
                                target.configService,
                                SocialLoginCallback(target))
                    }
                } else {
                    // Mentions, stripped text and the reply target are read here, before
                    // resetCommentInput below clears the input.
                    val mentions = target.input!!.mentions
                    val comment = target.input!!.strippedText
                    val itemReplyingTo = target.input!!.itemReplyingTo
                    // A reply goes to the item set through setItemReplyingTo; without one, it goes
                    // to the primary item.
                    val targetItem = if (itemReplyingTo == null) target.primaryItem else itemReplyingTo

                    // The request runs on the io scheduler, and its result is handled on the main
                    // thread.
                    FlapClient.getClient().comment(targetItem!!.socialId, comment.toString(), mentions)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ObserverAdapter<FlapObjectResult>() {
                                override fun onNext(result: FlapObjectResult) {
                                    // On success, a usage event records the number of mentions as
                                    // tap_count. A comment impression is logged when the item has
                                    // ad metric values, and the comment list reloads with the same
                                    // from_user extra.
                                    if (result.success) {
                                        UsageHelper.createEvent(UsageEvent.EventCategory.item,
                                                UsageEvent.EventAction.comment,
                                                target.section,
                                                target.primaryItem,
                                                target.primaryItem!!.service)
                                                .set(UsageEvent.CommonEventData.tap_count, mentions.size).submit()
                                        val adMetricValues = target.item!!.adMetricValues
                                        if (adMetricValues != null) {
                                            FLAdManager.logImpression(adMetricValues.comment, target.item!!.flintAd, true)
                                        }
                                        target.commentsView!!.loadComments(true, target.intent.getStringExtra("from_user"))
                                    } else if (result.result != null && "relogin" == (result.result as Map<*, *>).get("action")) {
                                        val loginIntent = Intent(target,
                                                ServiceLoginActivity::class.java)
                                        loginIntent.putExtra("service", target.configService!!.service)
                                        loginIntent.putExtra("extra_usage_login_opened_from",
                                                "usageSocialLoginOriginRelogin")
                                        target.startActivity(loginIntent)
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    val title: String
                                    val message: String
                                    // The dialog's message depends only on whether the network is
                                    // connected when the error arrives.
                                    if (NetworkManager.isConnected()) {
                                        message = target.getString(R.string.reset_password_failure_message_2)
                                        title = target.getString(R.string.ok)
                                    } else {
                                        message = target.getString(R.string.reset_password_failure_message_1)
                                        title = target.getString(R.string.ok)
                                    }
                                    DialogHandler.showMessageDialog(target, title, message, false)
                                }
                            })
                    // Runs as soon as the request is subscribed, not when it completes, so the
                    // input is cleared before any result arrives.
                    target.resetCommentInput()
                }
            }
        })
        val resources = finder.getContext(source).resources
        target.fabMargin = resources.getDimensionPixelSize(R.dimen.spacing_medium)
        target.fabSpacing = resources.getDimensionPixelSize(R.dimen.spacing_xsmall)

        return unbinder
    }

    /**
     * Holds only the fab. unbind detaches its click listener and drops the reference, leaving the
     * activity's fields as they are.
     */
    protected class InnerUnbinder<T : CommentsActivity>(private val target: T) : Unbinder {
        var fab: View? = null

        override fun unbind() {
            fab?.setOnClickListener(null)
            fab = null
        }
    }
}
