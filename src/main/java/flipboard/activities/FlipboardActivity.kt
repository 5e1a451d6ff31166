package flipboard.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.flipboard.bottomsheet.BottomSheetLayout
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.RxLifecycle
import com.trello.rxlifecycle.android.RxLifecycleAndroid

import flipboard.gui.FLToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.section.handleContributorInvite
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Log

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Base activity of the app's screens: its content sits in a bottom sheet layout, it publishes its
 * lifecycle, keeps the toolbar, hands back presses to listeners and activity results to the
 * listener given with the request, and shows the loading dialog, alerts and toasts.
 */
open class FlipboardActivity : AppCompatActivity(), LifecycleProvider<com.trello.rxlifecycle.android.ActivityEvent> {

    /** The app's own names for the lifecycle stages. */
    enum class ActivityEvent { CREATE, START, RESUME, PAUSE, STOP, DESTROY }

    fun interface OnBackPressedListener {
        /** Returns true when the press was handled. */
        fun onBackPressed(): Boolean
    }

    interface ActivityResultListener {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }

    /** Builds the loading dialog; build() gives the dialog, show() puts it up. */
    inner class LoadingDialogBuilder {
        private var messageId = 0

        fun setMessage(messageId: Int): LoadingDialogBuilder {
            this.messageId = messageId
            return this
        }

        fun build(): LoadingDialog = LoadingDialog(messageId)
    }

    inner class LoadingDialog(private val messageId: Int) {
        fun show() {
            dismissLoadingDialog()
            val dialog = FLProgressDialogFragment()
            dialog.setMessageRes(messageId)
            dialog.isCancelable = false
            dialog.show(this@FlipboardActivity, LOADING_DIALOG_TAG)
        }
    }

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /** False when the screen animates its own way in and out. */
    var usesDefaultTransitions = true
    /** False when the screen sets up its window itself. */
    var defaultWindowSetup = true
    var swipeBackEnabled = true
    /** Set by a subclass before super.onCreate to give up creating the screen. */
    @JvmField
    var abortCreate = false
    /** True when another screen of the app started this one. */
    @JvmField
    var launchedFromApp = false
    /** Time spent resumed, up to the last pause, and when the current resumed stretch began (0 when paused). */
    @JvmField
    var activeTime: Long = 0
    @JvmField
    var resumeTime: Long = 0

    var contentView: View? = null
        private set
    lateinit var bottomSheetLayout: BottomSheetLayout
        private set
    private var toolbar: FLToolbar? = null
    val toaster: FLToast by lazy { FLToast(this) }

    private val lifecycleSubject = BehaviorSubject.create<com.trello.rxlifecycle.android.ActivityEvent>()
    private val backPressedListeners = ArrayList<OnBackPressedListener>()
    private val resultListeners = SparseArray<ActivityResultListener>()
    private var resumed = false
    private var destroyed = false

    /** Still on screen or about to be: not finishing and not destroyed. */
    val isActive: Boolean
        get() = isRunning()

    /** A name for this screen in usage events and logs; subclasses name themselves. */
    open val pageName: String?
        get() = null

    open fun getActivityName(): String = pageName ?: javaClass.simpleName

    open fun getUsageName(): String = getActivityName()

    open fun getPageId(): String = getUsageName()

    open fun usageScreenName(): String = getPageId()

    /** The section this screen shows, if any. */
    open fun currentSection(): Section? = null

    open fun currentFeedItems(): List<FeedItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedFromApp = intent.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false)
        bottomSheetLayout = BottomSheetLayout(this)
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.CREATE)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (defaultWindowSetup) {
            setupWindow()
        }
    }

    /** Phones stay upright; tablets follow the device. */
    fun setupWindow() {
        val phone = resources.configuration.smallestScreenWidthDp < 600
        requestedOrientation = if (phone) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun setContentView(layoutResID: Int) {
        setContentView(layoutInflater.inflate(layoutResID, bottomSheetLayout, false))
    }

    override fun setContentView(view: View) {
        setContentView(view, view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        contentView?.let { bottomSheetLayout.removeView(it) }
        contentView = view
        bottomSheetLayout.addView(view, 0, params)
        if (bottomSheetLayout.parent == null) {
            super.setContentView(bottomSheetLayout)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        resumeTime = System.currentTimeMillis()
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.RESUME)
    }

    override fun onPostResume() {
        super.onPostResume()
        onResumeComplete()
    }

    /** Runs once resuming is complete, fragments included. */
    open fun onResumeComplete() {
    }

    override fun onPause() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.PAUSE)
        resumed = false
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime
            resumeTime = 0
        }
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.ActivityEvent.DESTROY)
        destroyed = true
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        if (!usesDefaultTransitions) {
            overridePendingTransition(0, 0)
        }
    }

    override fun lifecycle(): Observable<com.trello.rxlifecycle.android.ActivityEvent> = lifecycleSubject.asObservable()

    override fun <T> bindUntilEvent(event: com.trello.rxlifecycle.android.ActivityEvent): LifecycleTransformer<T> =
            RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindActivity(lifecycleSubject)

    fun lifecycleEvents(): Observable<ActivityEvent> = lifecycleSubject.map { ActivityEvent.valueOf(it.name) }

    fun isRunning(): Boolean = !isFinishing && !destroyed

    /** Resumed and not on its way out, so it can take input and show dialogs. */
    fun isInteractive(): Boolean = resumed && !isFinishing && !destroyed

    // Launches from here are marked, so the started screen knows it was opened from inside the app.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    /** Starts intent for a result that goes to listener instead of onActivityResult's callers. */
    fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        resultListeners.put(requestCode, listener)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = resultListeners.get(requestCode)
        if (listener != null) {
            resultListeners.remove(requestCode)
            listener.onActivityResult(resultCode, data)
        }
    }

    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners.add(listener)
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners.remove(listener)
    }

    /** The listener added last hears the press first; the first that handles it ends the press. */
    override fun onBackPressed() {
        for (i in backPressedListeners.indices.reversed()) {
            if (backPressedListeners[i].onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    /** The toolbar's up button and the home menu item. */
    open fun onBackOrHome() {
        onBackPressed()
    }

    open fun onToolbarBackPressed() {
        onBackOrHome()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackOrHome()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Makes toolbar this screen's action bar: the options menu goes into it. */
    fun setToolbar(toolbar: FLToolbar) {
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onToolbarBackPressed() }
    }

    fun getToolbar(): FLToolbar? = toolbar

    /** Leaves this screen for intent. */
    fun navigateTo(intent: Intent) {
        startActivity(intent)
        finish()
    }

    fun getToast(): FLToast = toaster

    fun getInfoHud(): FLToast = toaster

    fun getLoadingDialog(): LoadingDialogBuilder = LoadingDialogBuilder()

    fun dismissLoadingDialog() {
        (supportFragmentManager.findFragmentByTag(LOADING_DIALOG_TAG) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    fun showAlertDialog(builder: FLAlertDialog.Builder) {
        if (isRunning()) {
            builder.show()
        }
    }

    /** The view share sheets and snackbars are anchored to. */
    fun shareContainer(): View = bottomSheetLayout

    fun shareAnchor(): View? = contentView

    fun snackbarAnchor(): View = contentView ?: bottomSheetLayout

    /** Shares a link to section through the apps that can send text. */
    fun shareChannel(section: Section) {
        FlapClient.getSectionShareUrls(this, section.meta.remoteid, section.getTitle(), section.meta.imageUrl, true)
                .applySchedulers()
                .subscribe(object : ObserverAdapter<android.util.Pair<String?, String?>>() {
                    override fun onNext(urls: android.util.Pair<String?, String?>) {
                        val url = urls.second ?: urls.first ?: return
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, section.getTitle())
                                .putExtra(Intent.EXTRA_TEXT, url)
                        if (isRunning()) {
                            startActivity(Intent.createChooser(send, section.getTitle()))
                        }
                    }
                })
    }

    /** Asks the user to take up invite to contribute to section's magazine. */
    fun showGroupMagazineStatusPopUp(section: Section, invite: Invite) {
        handleContributorInvite(this, section, invite)
    }

    /** Called when a sheet has been put up over the content. */
    open fun onSheetShown() {
    }

    /** Called when a page starts and stops being dragged. */
    open fun onDragStarted() {
    }

    open fun onDragEnded() {
    }

    /** Called once the views are bound. */
    open fun onViewsBound() {
    }

    companion object {
        @JvmField
        val log: Log = Log.getLog("activities")
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"
        private const val LOADING_DIALOG_TAG = "loading"
    }
}
