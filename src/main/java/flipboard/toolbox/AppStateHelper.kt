package flipboard.toolbox

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Whether the app is in the foreground, from the activities started and stopped (fed by the
 * app's activity lifecycle callbacks); [events] tells of each change.
 */
object AppStateHelper {

    enum class Message {
        FOREGROUNDED, BACKGROUNDED
    }

    private val subject = PublishSubject.create<Message>().toSerialized()
    private var startedActivities = 0

    val events: Observable<Message> = subject.asObservable()

    @Synchronized
    fun isActive(): Boolean = startedActivities > 0

    /** An activity became visible; the first one brings the app to the foreground. */
    fun activityStarted() {
        val foregrounded = synchronized(this) { ++startedActivities == 1 }
        if (foregrounded) {
            subject.onNext(Message.FOREGROUNDED)
        }
    }

    /** An activity is no longer visible; the last one sends the app to the background. */
    fun activityStopped() {
        val backgrounded = synchronized(this) {
            startedActivities > 0 && --startedActivities == 0
        }
        if (backgrounded) {
            subject.onNext(Message.BACKGROUNDED)
        }
    }
}
