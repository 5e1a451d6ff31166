/*
 * Shows an RSS feed item in a WebView. It downloads an HTML template through a watched remote
 * file, fills the template's placeholders with the item's fields, and loads the result.
 * Construction inflates the layout, shows a loading indicator, installs the web and chrome
 * clients, and then registers for the template. When the template loads, it is filled on an IO
 * thread and loaded on the main thread; a finished or failed page hides the indicator. If the
 * template fails or is under maintenance, the item's source URL opens in an outside app and the
 * activity finishes. Each template callback, and detaching from the window, removes this view as
 * an observer.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import butterknife.bindView

import flipboard.activities.DetailActivity
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebChromeClient
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.FLDialogResponse
import flipboard.gui.dialog.FLVideoDialogFragment
import flipboard.model.FeedItem
import flipboard.regex.Regex
import flipboard.regex.Tokenizer
import flipboard.service.FlipboardManager
import flipboard.service.RemoteWatchedFile
import flipboard.service.getAppConfig
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.util.ActivityUtil
import flipboard.util.FLWebViewClient
import flipboard.util.FlipboardUtil
import flipboard.util.TimeUtil

import java.net.URLDecoder
import java.util.Locale

import rx.Observable

class RssDetailView(val detailActivity: DetailActivity, item: FeedItem) : InflateableDetailView(detailActivity, item), RemoteWatchedFile.Observer {

    /**
     * Reset by each fillTemplate call, so that only the first "<head>" of a template gets the font
     * style block.
     */
    private var headInserted: Boolean = false

    val web: FLWebView by bindView(R.id.web)

    /**
     * Created on the first fullscreen video request and reused for every later show and hide.
     */
    val videoFragment: FLVideoDialogFragment by lazy {
        FLVideoDialogFragment().apply {
            setResponse(object : FLDialogResponse() {})
        }
    }

    var mgr: FlipboardManager = FlipboardManager.instance
    /**
     * getLayoutId and onLayoutInflated choose their behaviour by this flag, so init sets it before
     * the layout is inflated.
     */
    var tablet: Boolean = false
    private var busyView: FLBusyView? = null
    private var loadingView: View? = null
    /**
     * Handle returned when registering for the template. It stays null until the end of init and
     * is used only to unregister this observer.
     */
    var remoteWatchedTemplate: RemoteWatchedFile? = null

    init {
        this.tablet = FlipboardApplicationHelper.isTablet

        super.inflateLayout()

        DetailActivity.setupDetailView(this, item, detailActivity)

        val settings = detailActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // A URL saved under "override_rss_html" in the settings takes precedence over the app
        // config's template URL.
        val templateUrl = settings.getString("override_rss_html", getAppConfig().FeedTemplateHTMLURLString)

        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        web.settings.pluginState = WebSettings.PluginState.ON
        busyView = findViewById(R.id.busy)
        loadingView = findViewById(R.id.loading)
        FlipboardUtil.assertOnMainThread("RSSDetailView:showLoadingIndicator")
        // Tablets use loadingView and phones use busyView; hideLoadingIndicator picks the same
        // way, so both act on the same view. If the chosen view is absent from the layout, nothing
        // is shown.
        val loadingIndicator = if (FlipboardApplicationHelper.isTablet) loadingView else busyView
        if (loadingIndicator != null && loadingIndicator.visibility != View.VISIBLE) {
            if (isAnimationEnabled()) {
                loadingIndicator.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_in))
            }
            loadingIndicator.visibility = View.VISIBLE
        }
        web.webViewClient = object : FLWebViewClient(detailActivity, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The parent client gets the first chance at the URL. Returning true in every case
                // keeps the WebView from navigating away from the rendered item.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("/%23".toRegex(), "/#")))
                    if (AndroidUtil.canHandleIntent(context, intent)) {
                        this@RssDetailView.detailActivity.startActivity(intent)
                    } else {
                        FlipboardUtil.openUrl(this@RssDetailView.detailActivity, url.replace("/%23".toRegex(), "/#"), this@RssDetailView.item.getSectionID())
                    }
                }
                return true
            }

            // An error only hides the indicator and logs; the page is left as it is.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                hideLoadingIndicator()
                FLWebViewClient.log.warn("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideLoadingIndicator()
            }

            override fun handleCommand(command: String, uri: Uri?, view: WebView): Boolean {
                if (!super.handleCommand(command, uri, view)) {
                    // A showHTML command whose payload holds an encoded "<img" tag with an encoded
                    // src attribute opens that image instead of the HTML.
                    if (command.startsWith("//showHTML")) {
                        val intent = ActivityUtil.createDetailIntent(this@RssDetailView.detailActivity, null, this@RssDetailView.detailActivity.currentSection()?.meta?.remoteid, true, false, "detail")
                        if (command.contains("%3Cimg") && command.contains("src%3D%22")) {
                            // 9 is the length of "src%3D%22". The image URL runs from there to the
                            // next encoded quote and is URL-decoded before being passed on.
                            val firstIndex = command.indexOf("src%3D%22") + 9
                            val imageUrl = command.substring(firstIndex, command.indexOf("%22", firstIndex))
                            intent.putExtra("detail_image_url", HttpUtil.urlDecode(imageUrl))
                            this@RssDetailView.detailActivity.startActivity(intent)
                            this@RssDetailView.detailActivity.overridePendingTransition(R.anim.slide_up, R.anim.activity_stay_still)
                        } else {
                            // The remainder after the prefix is passed on still URL-encoded.
                            intent.putExtra("flipmag_show_html", command.replace("//showHTML?url=", ""))
                            this@RssDetailView.detailActivity.startActivity(intent)
                        }
                    } else if (command.startsWith("//showImage")) {
                        val imageUrl: String
                        if (uri != null) {
                            // A parsed uri is preferred: its "url" query parameter is used, or an
                            // empty string when that parameter is missing. Without a uri, the
                            // command text after the prefix is decoded as UTF-8.
                            imageUrl = uri.getQueryParameter("url") ?: ""
                        } else {
                            imageUrl = URLDecoder.decode(command.replace("//showImage?url=", ""), "UTF-8")
                        }
                        FLWebViewClient.log.info("FLBridge showImage %s, imageUrl %s", command, imageUrl)
                        val intent = ActivityUtil.createDetailIntent(this@RssDetailView.detailActivity, null, this@RssDetailView.detailActivity.currentSection()?.meta?.remoteid, true, false, "detail")
                        intent.putExtra("detail_image_url", imageUrl)
                        this@RssDetailView.detailActivity.startActivity(intent)
                        this@RssDetailView.detailActivity.overridePendingTransition(R.anim.slide_up, R.anim.activity_stay_still)
                    }
                    // The page is told the bridge is ready again after any command the parent did
                    // not handle, including ones neither branch matches.
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }

            override fun handleUriCommand(command: String, uri: Uri, view: WebView): Boolean {
                if (!super.handleUriCommand(command, uri, view)) {
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }
        }
        val chromeClient = object : FLWebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // Fullscreen video is shown in the dialog fragment only when the activity can show
                // a dialog; otherwise the request is ignored.
                if (this@RssDetailView.detailActivity.canShowDialog()) {
                    videoFragment.setCustomView(view, callback)
                    videoFragment.show(this@RssDetailView.detailActivity.supportFragmentManager, "video_fragment")
                }
            }

            override fun onHideCustomView() {
                hideVideoFragment(this@RssDetailView)
            }
        }
        web.webChromeClient = chromeClient
        // Registration comes last, so a template that loads finds the WebView's clients already
        // installed.
        remoteWatchedTemplate = FlipboardManager.watchRemoteFile(templateUrl, this)
    }

    /**
     * Fill the template by replacing the following tags:
     * {language} : the device language
     * {custom} : custom CSS classes
     * {title} : article title
     * {feedTitle} : feed title
     * {date} : date
     * {sourceURL} : sourceURL
     * {author} : author display name
     * {text} : HTML body text
     * <head> : the first one also gets the font styles
     */
    fun fillTemplate(template: String): String {
        headInserted = false
        // The tokenizer splits the template by tokenRegex, and each token's id is one of the
        // companion constants.
        val tokenizer = Tokenizer(template)
        tokenizer.useRegex(tokenRegex)
        // Reserves room for growth, e.g. a 10,000-character template gets a 15,000-character
        // buffer.
        val builder = StringBuilder((template.length * 1.5f).toInt())
        while (tokenizer.next() != -1) {
            val token = tokenizer.tokenId()
            if (token == textToken) {
                builder.append(tokenizer.tokenText())
            } else if (token == languageToken) {
                builder.append(Locale.getDefault().language)
            } else if (token == customToken) {
                builder.append(HttpUtil.htmlEscape(customClasses))
            } else if (token == titleToken) {
                builder.append(if (item.getTitle() != null) HttpUtil.htmlEscape(item.getTitle()) else "")
            } else if (token == feedTitleToken) {
                builder.append(if (item.getFeedTitle() != null) HttpUtil.htmlEscape(item.getFeedTitle()) else "")
            } else if (token == dateToken) {
                // The created date is multiplied by 1000 to get milliseconds for formatDate.
                builder.append(HttpUtil.htmlEscape(TimeUtil.formatDate(detailActivity, item.getDateCreated() * 1000L).toString()))
            } else if (token == sourceUrlToken) {
                val sourceURL = item.getSourceURL()
                builder.append(if (sourceURL != null) HttpUtil.htmlEscape(sourceURL.replace("/#".toRegex(), "/%23")) else "")
            } else if (token == authorToken) {
                builder.append(if (item.getAuthorDisplayName() != null) HttpUtil.htmlEscape(item.getAuthorDisplayName()) else "")
            } else if (token == rssTextToken) {
                // The RSS body is HTML and is inserted unescaped, unlike every other field.
                builder.append(item.getRssText())
            } else if (token == headToken) {
                if (!headInserted) {
                    // headStyle itself begins with "<head>", so the tag is kept and the style
                    // block follows it. Later "<head>" tags are copied unchanged.
                    builder.append(headStyle)
                    headInserted = true
                } else {
                    builder.append(tokenizer.tokenText())
                }
            }
        }

        return builder.toString()
    }

    override fun onRemoteFileLoaded(remote: String, data: ByteArray, downloadHit: Boolean) {
        // Kotlin's String(bytes) decodes as UTF-8. Filling runs on an IO thread, and loading the
        // WebView runs on the main thread.
        val observable = Observable.just(data).subscribeOnIo()
                .map { bytes ->
                    fillTemplate(String(bytes))
                }.observeOnMainThread().doOnNext { content ->
                    val formFactor = if (tablet) "'tablet'" else "'phone'"
                    // Sets the page's JavaScript globals before the filled HTML is loaded.
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;window.flipboardFormFactor = $formFactor;")
                    var baseURL: String? = null
                    // A base URL is used only when the RSS base URL differs from the source URL;
                    // otherwise the content loads with a null base.
                    if (item.getRssBaseURL() != null && item.getRssBaseURL() != item.getSourceURL()) {
                        baseURL = item.getRssBaseURL()
                    }

                    web.loadDataWithBaseURL(baseURL, content, "text/html", "utf-8", null)
                }.doOnTerminate {
            if (remoteWatchedTemplate != null) {
                remoteWatchedTemplate!!.removeObserver(this@RssDetailView)
            }
        }
        // Subscribing starts the pipeline; SubscriberAdapter receives the results.
        observable.subscribe(SubscriberAdapter())
    }

    /**
     * Falls back to the original article: the source URL opens and the activity finishes on the
     * main thread, while the observer is removed right away on the calling thread.
     */
    override fun onRemoteFileFailed(msg: String) {
        FlipboardManager.runOnMainThread {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL())))
            detailActivity.finish()
        }
        if (remoteWatchedTemplate != null) {
            remoteWatchedTemplate!!.removeObserver(this)
        }
    }

    /**
     * Handled exactly like a template failure.
     */
    override fun onRemoteFileMaintenance(msg: String) {
        FlipboardManager.runOnMainThread {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL())))
            detailActivity.finish()
        }
        if (remoteWatchedTemplate != null) {
            remoteWatchedTemplate!!.removeObserver(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering stops template callbacks after the view leaves the window, and stopLoading
        // halts any load in progress.
        if (remoteWatchedTemplate != null) {
            remoteWatchedTemplate!!.removeObserver(this)
        }
        web.stopLoading()
    }

    /**
     * Item classes followed by "fullscreen", e.g. "dark" gives "dark fullscreen"; a null or empty
     * value gives just "fullscreen".
     */
    private val customClasses: String
        get() {
            val sb = StringBuilder()
            if (item.getRssCustomClasses() != null) {
                sb.append(item.getRssCustomClasses())
            }

            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            return sb.append("fullscreen").toString()
        }

    override fun getLayoutId(): Int {
        return if (tablet) R.layout.detail_rss_tablet else R.layout.detail_rss
    }

    override fun onLayoutInflated() {
        super.onLayoutInflated()
        // Only the phone layout enables the toolbar divider.
        if (!tablet) {
            (findViewById<View>(R.id.detail_toolbar) as FLToolbar).setDividerEnabled(true)
        }
    }

    fun hideLoadingIndicator() {
        val loadingIndicator = if (FlipboardApplicationHelper.isTablet) loadingView else busyView
        // Does nothing when the indicator is already hidden. The change is posted to the main
        // thread because WebView client callbacks call this method.
        if (loadingIndicator != null && loadingIndicator.visibility == View.VISIBLE) {
            FlipboardManager.runOnMainThread {
                if (isAnimationEnabled()) {
                    loadingIndicator.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out))
                }
                loadingIndicator.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Token ids registered with tokenRegex in the init below; textToken marks literal template
         * text.
         */
        private val textToken = 0
        private val languageToken = 1
        private val customToken = 2
        private val titleToken = 3
        private val feedTitleToken = 4
        private val dateToken = 5
        private val sourceUrlToken = 6
        private val authorToken = 7
        private val rssTextToken = 8
        private val headToken = 9
        private val headStyle = "<head><style type=\"text/css\">"+"@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}"+"@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}"+"@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}"+"@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}"+"</style>"
        private val tokenRegex: Regex

        init {
            tokenRegex = Regex()
            tokenRegex.addPattern("{language}", languageToken)
            tokenRegex.addPattern("{custom}", customToken)
            tokenRegex.addPattern("{title}", titleToken)
            tokenRegex.addPattern("{feedTitle}", feedTitleToken)
            tokenRegex.addPattern("{date}", dateToken)
            tokenRegex.addPattern("{sourceURL}", sourceUrlToken)
            tokenRegex.addPattern("{author}", authorToken)
            tokenRegex.addPattern("{text}", rssTextToken)
            tokenRegex.addPattern("<head>", headToken)
            // Matches either a lone "{" or "<", or a run containing neither, so a brace or angle
            // bracket that does not start a placeholder can still come out as plain text.
            tokenRegex.addPattern("({|<)|[^{<]+", textToken)
            // Compiled once, after every pattern has been added.
            tokenRegex.compile()
        }

        private fun hideVideoFragment(view: RssDetailView) {
            // The custom view is hidden before the dialog is dismissed.
            view.videoFragment.hideCustomView()
            view.videoFragment.dismiss()
        }
    }

}
