package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * A typed event bus: what is posted reaches every current subscriber of [events].
 */
class RxBus<T> {
    /**
     * Serialized so that post may be called from several threads.
     */
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    /** Events are buffered for a subscriber that takes them slower than they come (another thread). */
    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }
}
