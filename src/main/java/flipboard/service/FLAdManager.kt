package flipboard.service

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import flipboard.gui.section.GroupFranchiseMeta
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.RxBus
import flipboard.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rx.Subscription
import rx.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ads of one section: asks the ad server (FlintClient) for them, tells its observers when
 * one arrives, and keeps the full-page ad until the paginator places it. The companion fires the
 * tracking URLs (impressions, clicks, metrics) an ad carries.
 */
class FLAdManager private constructor(private val sectionId: String, private val retriever: PageDimensionRetriever) {

    enum class Message { AD_RECEIVED }

    enum class ImpressionEvent { IMPRESSION }

    /** The size of the section's pages, read when an ad asset is chosen. */
    fun interface PageDimensionRetriever {
        fun getPageDimensions(): Point
    }

    /** An ad with the asset chosen for the page size. */
    class AdAsset(@JvmField val ad: Ad, @JvmField val asset: Ad.Asset?)

    private val observers = CopyOnWriteArrayList<Observer<FLAdManager, Message, Ad>>()
    private var fullPageAd: Ad? = null
    private var itemsSinceLastAd = 0
    private var lastPageIndex = 0
    private var request: Subscription? = null

    fun addObserver(observer: Observer<FLAdManager, Message, Ad>) {
        observers.add(observer)
    }

    /** Asks the ad server for the section's ads for the page at [pageIndex]. */
    fun requestAds(pageIndex: Int, itemCount: Int, franchiseMeta: GroupFranchiseMeta?) {
        request?.unsubscribe()
        request = FlintClient.client.request(sectionId, pageIndex)
                .subscribeOn(Schedulers.io())
                .subscribe({ answer ->
                    val ads = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(answer["ads"] ?: emptyList<Any>()), Array<Ad>::class.java)
                    ads?.forEach { ad ->
                        ad.item?.flintAd = ad
                        if (!ad.isNative) {
                            fullPageAd = ad
                        }
                        observers.forEach { it.notify(this, Message.AD_RECEIVED, ad) }
                    }
                }, { log.warnThrowable(it) })
    }

    fun getItemsSinceLastAd(): Int = itemsSinceLastAd

    fun hasFullPageAd(): Boolean = fullPageAd != null

    /**
     * Hands out the full-page ad with the asset closest to the page size; franchise pages are
     * not interrupted, so the ad waits while [franchiseMeta] is set.
     */
    fun getFullPageAdAsset(pageIndex: Int, franchiseMeta: GroupFranchiseMeta?, landscape: Boolean?): AdAsset? {
        val ad = fullPageAd ?: return null
        if (franchiseMeta != null) {
            return null
        }
        fullPageAd = null
        val size = retriever.getPageDimensions()
        return AdAsset(ad, ad.getBestAssetToDisplay(size.x, size.y, landscape ?: (size.x > size.y)))
    }

    /** Keeps a full-page ad that was handed out but could not be placed yet. */
    fun keepFullPageAd(ad: Ad) {
        fullPageAd = ad
    }

    /**
     * Counts the items shown since the last ad, and logs the impression of the ad on a landed page.
     */
    fun trackPage(pageIndex: Int, ad: Ad?, itemCount: Int, franchiseMeta: GroupFranchiseMeta?) {
        lastPageIndex = pageIndex
        if (ad != null) {
            itemsSinceLastAd = 0
            trackImpression(ad.impressionValue, ImpressionEvent.IMPRESSION, ad.impression_tracking_urls)
            impressionBus.post(ad)
        } else {
            itemsSinceLastAd += itemCount
        }
    }

    /** Where the reader stands, handed on with an item that is opened. */
    fun getAdInfo(): Bundle = Bundle().apply {
        putInt("page_index", lastPageIndex)
        putInt("items_since_last_ad", itemsSinceLastAd)
    }

    fun destroy() {
        request?.unsubscribe()
        request = null
        observers.clear()
    }

    companion object {
        @JvmField
        val log: Log = Log.getLog("ads")

        /** Every ad whose impression was logged. */
        @JvmField
        val impressionBus = RxBus<Ad>()

        @JvmStatic
        fun createForSection(sectionId: String, retriever: PageDimensionRetriever): FLAdManager = FLAdManager(sectionId, retriever)

        @JvmStatic
        fun trackImpression(url: String?, event: ImpressionEvent, trackingUrls: List<String>?) {
            hit(url)
            trackingUrls?.forEach { hit(it) }
        }

        @JvmStatic
        fun logImpression(url: String?, ad: Ad?, viewed: Boolean) {
            hit(url)
        }

        /** Reports how long (ms) an ad was seen. */
        @JvmStatic
        fun logViewed(url: String?, durationMs: Long, ad: Ad?, impressionCount: Int?) {
            hit(url, durationMs)
        }

        /** Reports a value (loops, playback ms) to a metric URL. */
        @JvmStatic
        fun submitMetricValue(url: String?, value: Long, ad: Ad?) {
            hit(url, value)
        }

        @JvmStatic
        fun trackAdClick(ad: Ad) {
            submitClickTracking(ad.click_value, ad.click_tracking_urls, ad)
        }

        @JvmStatic
        fun submitClick(clickValue: String?, ad: Ad?, fromVideo: Boolean) {
            hit(clickValue)
        }

        @JvmStatic
        fun submitClickTracking(clickValue: String?, trackingUrls: List<String>?, ad: Ad?) {
            hit(clickValue)
            trackingUrls?.forEach { hit(it) }
        }

        /** Opens an ad's click-through URL. */
        @JvmStatic
        fun openAdUrl(context: Context, section: Section?, ad: Ad?, url: String?) {
            if (url == null) {
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        private fun hit(url: String?, value: Long? = null) {
            if (url == null) {
                return
            }
            val target = if (value == null) url else url + (if (url.contains('?')) "&" else "?") + "value=" + value
            NetworkManager.getHttpClient().newCall(NetworkManager.newRequestBuilder().url(target).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    log.warn("tracking %s failed: %s", target, e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }
}
