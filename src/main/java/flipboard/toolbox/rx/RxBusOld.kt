/*
 * Typed event bus over a serialized publish subject. Posts reach only current subscribers, and
 * eventsOfType filters by each event's enum message.
 */
package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

class RxBusOld<
        T : RxBusOld.Event<out M>,
        M : Enum<*>> {
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun post(message: T) {
        subject.onNext(message)
    }

    fun events(): Observable<T> {
        return subject.asObservable()
    }

    fun eventsOfType(vararg messages: M): Observable<T> {
        // Called with no messages, the filter drops every event.
        return events().filter(Func1 { event -> messages.contains(event.message) })
    }

    abstract class Event<out M : Enum<*>>(val message: M)
}
