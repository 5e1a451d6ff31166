package flipboard.service

import android.app.Activity
import flipboard.io.SectionDataCache
import flipboard.util.Download
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads sections for offline reading: each section is fetched from the top, its items saved
 * to the disk cache and their images fetched into the download cache.
 */
class SyncJob(private val activity: Activity, private val sections: List<Section>) {
    val downloadCount = AtomicInteger()
    val byteCount = AtomicLong()

    fun start() {
        Observable.from(sections)
                .concatMap { section -> FlapClient.refreshSection(section).map { section } }
                .subscribeOn(Schedulers.io())
                .subscribe({ section ->
                    SectionDataCache.save(section, false)
                    for (item in section.getItems()) {
                        item.availableImage?.image?.let { Download.download(it, downloadCount, byteCount) }
                    }
                }, { e -> android.util.Log.w("SyncJob", "sync failed: $e") })
    }
}
