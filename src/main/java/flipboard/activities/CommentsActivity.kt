/*
 * Shows the comment thread for one feed item with a reply box and a floating send button. On
 * phones this appears as a bottom sheet, and on tablets as an inline view. onCreate resolves the
 * section and item from intent extras, picks the config service that governs login and default
 * share text, and then wires the comments view, input and fab together. Without both a section and
 * an item, it finishes at once. The generated view binder fills the view fields and posts comments
 * on fab taps, and finish stores any unsent draft in the CommentsView comment cache.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator

import butterknife.ButterKnife

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.firebase.perf.metrics.AppStartTrace
import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.getAppConfig
import flipboard.service.FlipboardManager
import flipboard.service.ItemFallbackCache
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.Load
import flipboard.util.SocialCardHelper

import rx.functions.Action1
import rx.functions.Func1

class CommentsActivity : FlipboardActivity() {
    var commentsView: CommentsView? = null
    var inputContainer: View? = null
    var input: FLMentionEditText? = null
    var fab: FloatingActionButton? = null
    /**
     * The view binder sets both values from dimension resources. fabSpacing widens the input's
     * right padding so typed text stays clear of the fab.
     */
    var fabMargin: Int = 0
    var fabSpacing: Int = 0
    /**
     * Set in onCreate from the item's own service or the default service. resetCommentInput and
     * the fab click handler read it with !!, so they depend on onCreate having set it first.
     */
    var configService: ConfigService? = null
    var item: FeedItem? = null
    var primaryItem: FeedItem? = null
    var itemIdString: String? = null
    var section: Section? = null
    var fromUser: String? = null
    var showPreview: Boolean = false

    override fun getUsageName(): String {
        return "social_card"
    }

    override fun currentSection(): Section? = section

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.CommentsActivity")
        super.onCreate(savedInstanceState)
        defaultWindowSetup = false
        setContentView(R.layout.activity_comments)

        // The phone or tablet layout is picked before the stub inflates, and inflation happens
        // before ButterKnife.bind looks views up.
        val commentsViewStub = findViewById<ViewStub>(R.id.comments_view_stub)!!

        if (FlipboardApplicationHelper.isPhone) {
            commentsViewStub.layoutResource = R.layout.activity_comments_phone
        } else {
            commentsViewStub.layoutResource = R.layout.activity_comments_tablet
        }
        commentsViewStub.inflate()

        if (FlipboardApplicationHelper.isTablet) {
            setFinishOnTouchOutside(false)
        }
        ButterKnife.bind(this)
        onViewsBound()
        val sid = intent.getStringExtra("sid")
        // When the user has no section with this id, a new Section is built from the id and added
        // to the user, so the item lookup below has a section whenever the extra is present.
        if (sid != null) {
            section = flipboardManager.getUser().getSectionById(sid)
            if (section == null) {
                section = Section(sid, null, null, "flipboard", null, false)
                FlipboardManager.instance.getUser().addSection(section!!)
            }
        }
        fromUser = intent.getStringExtra("from_user")
        if (!TextUtils.isEmpty(fromUser)) {
            input!!.hint = String.format(getString(R.string.comment_hint_reply_to), fromUser)
        }
        itemIdString = intent.getStringExtra("item_id_string")
        if (itemIdString != null && section != null) {
            // The item found by id is passed through ItemUtil.resolveItem. Whatever that returns
            // decides below whether the screen is built or the activity finishes.
            item = section!!.findItemById(itemIdString!!)
            item = ItemUtil.resolveItem(item)
        }
        if (item != null && section != null) {
            primaryItem = item!!.primaryItem
            // Items with social context, or with isGoogleReaderItem set, use their own service's
            // config; the fab handler later checks for an account on that service. All other items
            // use the default service.
            if (item!!.hasSocialContext() || item!!.isGoogleReaderItem) {
                configService = FlipboardManager.getConfigService(primaryItem!!.service)
            } else {
                configService = FlipboardManager.getConfigService("flipboard")
            }
            if (primaryItem!!.canReply) {
                inputContainer!!.visibility = View.VISIBLE
                // Posted so it runs after layout, when fab.measuredWidth is known. The input's
                // right padding grows by the fab width plus fabSpacing, e.g. 16 + 56 + 4 = 76 px.
                input!!.post(object : Runnable {
                    override fun run() {
                        input!!.setPadding(input!!.paddingLeft,
                                input!!.paddingTop,
                                input!!.paddingRight + fab!!.measuredWidth + fabSpacing,
                                input!!.paddingBottom)
                    }
                })
                input!!.setService(primaryItem!!.service)
                // Must come after configService is assigned above, because resetCommentInput reads
                // it.
                resetCommentInput()

            } else {
                inputContainer!!.visibility = View.GONE
                fab!!.visibility = View.GONE
            }
            showPreview = intent.getBooleanExtra("show_preview", false)
            input!!.setItemReplyingTo(primaryItem)

            // On phones, the comments view is inflated from the tablet layout without being
            // attached, then handed to the bottom sheet as its sheet view. On tablets, the view
            // already in the activity layout is used.
            val bottomSheetLayout = if (FlipboardApplicationHelper.isPhone) findViewById<BottomSheetLayout>(R.id.bottom_sheet_layout) else null
            if (FlipboardApplicationHelper.isPhone) {
                commentsView = layoutInflater.inflate(R.layout.activity_comments_tablet, bottomSheetLayout, false) as CommentsView
            } else {
                commentsView = findViewById<View>(R.id.comments_view) as CommentsView
            }

            val view = commentsView!!
            view.section = section!!
            val commentsItem = item!!.primaryItem
            view.item = commentsItem
            commentsItem.addObserver(view)
            // Mirrors the configService choice above, but tests the primary item rather than item.
            if (!commentsItem.hasSocialContext() && !commentsItem.isGoogleReaderItem) {
                view.configService = FlipboardManager.getConfigService("flipboard")
            } else {
                view.configService = FlipboardManager.getConfigService(commentsItem.service)
            }
            // Status items never get a preview. The image falls back to the default magazine image
            // when the item has no image, or when getBestFitUrl returns an empty URL for the
            // preview's measured size.
            if (showPreview && !item!!.isStatus) {
                view.preview.visibility = View.VISIBLE
                val preview = view.preview
                preview.titleView.text = item!!.title
                preview.domainView.text = item!!.sourceDomain
                var bestFitUrl: String?
                if (item!!.availableImage != null) {
                    preview.imageView.visibility = View.VISIBLE
                    bestFitUrl = item!!.availableImage.getBestFitUrl(preview.measuredWidth, preview.measuredHeight)
                    if (TextUtils.isEmpty(bestFitUrl)) {
                        bestFitUrl = getAppConfig().DefaultMagazineImageURLString
                    }
                } else {
                    bestFitUrl = getAppConfig().DefaultMagazineImageURLString
                }
                Load.with(preview.context).load(bestFitUrl).into(preview.imageView)
            } else {
                view.preview.visibility = View.GONE
            }
            view.loadComments(false, fromUser)

            commentsView!!.setCommentInput(input!!)
            commentsView!!.setPreviewClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ActivityUtil.openItem(this@CommentsActivity, item)
                }
            })
            // On each layout of the input container, the list's bottom padding becomes the
            // container's original bottom padding (captured once here) plus its measured height
            // plus half the fab height, e.g. 8 + 48 + 28 = 84 px.
            val list = commentsView!!.list
            val paddingBottom = inputContainer!!.paddingBottom
            inputContainer!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View,
                                            left: Int,
                                            top: Int,
                                            right: Int,
                                            bottom: Int,
                                            oldLeft: Int,
                                            oldTop: Int,
                                            oldRight: Int,
                                            oldBottom: Int) {
                    list.setPadding(list.paddingLeft,
                            list.paddingTop,
                            list.paddingRight,
                            paddingBottom + v.measuredHeight + fab!!.measuredHeight / 2)
                }
            })
            val cache = CommentsView.getCommentCache()
            // A draft is restored only when it was saved for this same item instance (reference
            // equality). The restore covers the text and the reply target; finish writes this
            // cache.
            if (cache != null && cache.item === item) {
                input!!.setText(cache.text)
                input!!.setItemReplyingTo(cache.itemReplyingTo)
            }

            if (bottomSheetLayout != null) {
                // The sheet peeks at two thirds of the screen height; for example, a 1920 px
                // screen gives 1280 px.
                bottomSheetLayout.setPeekSheetTranslation((AndroidUtil.getScreenHeight() * 2 / 3).toFloat())
                bottomSheetLayout.setShouldDimContentView(true)
                // The fab starts fully transparent and becomes visible only through the alpha the
                // sheet transformer sets.
                fab!!.alpha = 0f
                bottomSheetLayout.post(object : Runnable {
                    override fun run() {
                        bottomSheetLayout.showWithSheetView(commentsView, object : BaseViewTransformer() {
                            override fun transformView(translation: Float, totalTranslation: Float,
                                           bottomSheetLayout: BottomSheetLayout, view: View) {
                                if (inputContainer!!.visibility != View.GONE) {
                                    // The ratio runs from 0 at no translation to 1 at full
                                    // translation. Over that range, the input container slides
                                    // from one full height below to 0, and the fab slides from
                                    // half its height below to 0 while fading in. For example, a
                                    // 56 px fab at ratio 0.5 sits 14 px low at alpha 0.5.
                                    val translationRatio = JavaUtil.clamp(translation / totalTranslation, 0f, 1f)
                                    inputContainer!!.translationY = inputContainer!!.height - inputContainer!!.height * translationRatio
                                    fab!!.translationY = fab!!.height - fab!!.height * (0.5f + translationRatio / 2)
                                    // A hardware layer only while the sheet is between its rest
                                    // positions; none at either end.
                                    if (translation != 0f && translation != bottomSheetLayout.height.toFloat()) {
                                        AndroidUtil.setLayerType(fab, View.LAYER_TYPE_HARDWARE)
                                    } else {
                                        AndroidUtil.setLayerType(fab, View.LAYER_TYPE_NONE)
                                    }
                                    fab!!.alpha = translationRatio
                                }
                            }
                        })
                    }
                })
                bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        // Hiding the sheet ends the activity, and the listener removes itself so
                        // this happens once.
                        if (state === BottomSheetLayout.State.HIDDEN) {
                            finish()
                            bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
            }
            val navFrom = getIntent().getStringExtra("flipboard_nav_from")
            UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view,
                    section, primaryItem, null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()

            val interpolator = AccelerateInterpolator()
            // Emits whether the input is empty, only when that changes, and is bound to this
            // activity through BindTransformer. An empty input shrinks the fab to scale 0 over 100
            // ms, and any text grows it back to 1.
            RxTextView.textChanges(input!!).map(Func1<CharSequence, Boolean> { charSequence ->
                TextUtils.isEmpty(charSequence)
            }).distinctUntilChanged().compose(BindTransformer.bindTo<Boolean>(this)).subscribe(object : Action1<Boolean> {
                override fun call(disabled: Boolean?) {
                    val scale = if (disabled == true) 0f else 1f
                    fab!!.animate().scaleX(scale).scaleY(scale).setInterpolator(interpolator).setDuration(100)
                }
            })
            if (intent.getBooleanExtra("show_keyboard", false)) {
                input!!.requestFocus()
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        } else {
            finish()
        }
    }

    /**
     * Hides the keyboard and clears the input's text and mentions. When the config service enables
     * default share text, the input is prefilled with the item's share text and the cursor is
     * placed at its end. The fab click handler calls this right after sending a comment.
     */
    fun resetCommentInput() {
        AndroidUtil.hideSoftKeyboard(this)
        input!!.clearMentions()
        input!!.text?.clear()
        if (configService!!.defaultShareTextEnabled) {
            val shareText = SocialCardHelper.getDefaultShareText(primaryItem)
            input!!.setText(shareText)
            input!!.setSelection(shareText.length)
        }
    }

    /**
     * A non-empty input is saved as its stripped text and reply target, keyed to item; an empty
     * one clears the cache. On phones, the closing transition is replaced with no animation.
     */
    override fun finish() {
        super.finish()
        if (!input!!.text.toString().isEmpty()) {
            CommentsView.setCommentCache(CommentsView.CommentCacheObject(item, input!!.strippedText, input!!.itemReplyingTo))
        } else {
            CommentsView.setCommentCache(null)
        }
        if (FlipboardApplicationHelper.isPhone) {
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.CommentsActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.CommentsActivity")
        super.onStart()
    }

    companion object {

        @JvmStatic
        fun newIntent(context: Context, section: Section, item: FeedItem, navFrom: String?): Intent {
            ItemFallbackCache.put(item)
            val intent = Intent(context, CommentsActivity::class.java)
            intent.putExtra("sid", section.meta.remoteid)
            intent.putExtra("item_id_string", item.idString)
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }
}
