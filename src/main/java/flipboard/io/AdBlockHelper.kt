/*
 * Decides whether web requests to a host should be blocked, and supplies and counts empty
 * replacement responses. updateConfig subscribes to a remote list named by the config, and each
 * update's bytes go through addHostNames to setBlockedHostNames. shouldBlock checks a host and its
 * parent domains against that set, but only while both the app-config flag and the experiment flag
 * are on. createBlockedResponse increments the counter, which reportBlockedCount submits and
 * resets.
 */
package flipboard.io

import android.webkit.WebResourceResponse

import flipboard.abtest.ExperimentFlags
import flipboard.model.ConfigSetting
import flipboard.service.FlipboardManager
import flipboard.service.RemoteWatchedFile
import flipboard.service.getAppConfig
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent

import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger

import rx.Subscription
import rx.functions.Action1

// A facade that enables blocking some ad content when loading web content
object AdBlockHelper {
	private val mimeType = "text/plain"
	private val encoding = "utf-8"
	private val emptyBody = "".toByteArray()
	private val blockedCount = AtomicInteger()
	private fun isBlockingEnabled(): Boolean {
		return getAppConfig().BlockAdsInWebViews && ExperimentFlags.webViewAdBlock
	}

	private var blockSubscription: Subscription? = null
	/**
	 * Synchronized so that unsubscribing the previous watcher and storing the new one happen
	 * together; a missing AdBlockListUrl or disabled blocking returns after the old subscription
	 * is cancelled.
	 */
	@JvmStatic @Synchronized fun updateConfig(config: ConfigSetting) {
		blockSubscription?.unsubscribe()
		val adBlockUrl = config.AdBlockListUrl ?: return
		if (isBlockingEnabled()) {
			val f = FlipboardManager.getRemoteWatchedFile(adBlockUrl)
			blockSubscription = f.observeUpdates().doOnNext(Action1<RemoteWatchedFile> {
				it.getBytes()?.let { addHostNames(it) }
			}).doOnNext(Action1<Any?> { }).subscribe(ObserverAdapter())
			f.refresh()
		}
	}

	@JvmStatic fun addHostNames(bytes: ByteArray) {
		// Each line becomes one entry, and repeated lines collapse into one.
		val tempHostNamesToAdd = String(bytes).lineSequence().toSet()
		if (blockLogger.enabled) {
			blockLogger.info("Done adding host names, got ${tempHostNamesToAdd.size} of them")
		}
		setBlockedHostNames(tempHostNamesToAdd)
	}

	@JvmStatic fun shouldBlock(hostName: String): Boolean {
		if (!isBlockingEnabled() || blockedHostNames().isEmpty()) {
			return false
		}
		if (blockLogger.enabled) {
			blockLogger.info("Processing $hostName")
		}
		// walks the host name and its parent domains, dropping one label at a time
		val subDomain = generateSequence(hostName) {
			val dot = it.indexOf('.')
			if (dot >= 0) it.substring(dot + 1) else null
		}.find { blockedHostNames().contains(it) }
		val found = subDomain != null
		if (found && blockLogger.enabled) {
			blockLogger.info("Blocked $hostName based on its component $subDomain")
		}
		return found
	}

	@JvmStatic fun createBlockedResponse(): WebResourceResponse {
		blockedCount.incrementAndGet()
		return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(emptyBody))
	}

	@JvmStatic fun reportBlockedCount() {
		val usage = UsageEvent.create(UsageEvent.EventAction.ads_blocked, UsageEvent.EventCategory.general)
		// getAndSet(0) reads and clears in one atomic step, so blocks counted concurrently are
		// kept for the next report.
		usage.set(UsageEvent.CommonEventData.flip_count, blockedCount.getAndSet(0))
		usage.submit()
	}
}
