package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Counts what happens in one session of a section: flips, taps, items seen, time on the pages,
 * time paused and time spent in items opened from it.
 */
class SectionViewUsageTracker {
    var flipCount: Int = 0
    var tapCount: Int = 0
    val numberItems: MutableCollection<FeedItem> = LinkedHashSet()
    var startTime: Long = SystemClock.elapsedRealtime()
    var pauseTime: Long = 0
    var isPaused: Boolean = false
    var pausedTime: Long = 0
    var itemTimeSpent: Long = 0

    /** Ends a pause, adding its length to [pausedTime]. */
    fun resume() {
        if (isPaused) {
            pausedTime += SystemClock.elapsedRealtime() - pauseTime
            isPaused = false
        }
    }

    /** Zeroes every count, starting a new session now. */
    fun reset() {
        flipCount = 0
        tapCount = 0
        numberItems.clear()
        startTime = SystemClock.elapsedRealtime()
        pauseTime = 0
        isPaused = false
        pausedTime = 0
        itemTimeSpent = 0
    }

    fun layoutTimeSpent(): Long = SystemClock.elapsedRealtime() - startTime

    fun onItemDisplayed(section: Section, item: FeedItem) {
        numberItems.add(item)
    }

    /** Hands time spent in an item or section screen to the section sessions listening. */
    fun addUsage(usage: ItemUsage) {
        usages.onNext(usage)
    }

    companion object {
        private val usages = PublishSubject.create<ItemUsage>()

        @JvmField
        val instance = SectionViewUsageTracker()

        @JvmStatic
        val itemUsages: Observable<ItemUsage>
            get() = usages
    }
}
