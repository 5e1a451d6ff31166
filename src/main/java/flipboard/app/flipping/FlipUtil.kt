package flipboard.app.flipping

import flipboard.toolbox.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Global flip-event hub: the flipping views report here, page observers hear the page that a flip
 * ended on, message observers hear each [FlippingMessages] event.
 */
object FlipUtil {
    enum class FlippingMessages { flipStarted, flipEnded }

    private val pageObservers = CopyOnWriteArrayList<(Int) -> Unit>()
    private val messageObservers = CopyOnWriteArrayList<Observer<Any?, Any?, Any?>>()

    fun addObserver(observer: (Int) -> Unit) {
        pageObservers.add(observer)
    }

    fun addMessageObserver(observer: Observer<Any?, Any?, Any?>) {
        messageObservers.add(observer)
    }

    @JvmStatic
    fun flipStarted(source: Any?) {
        messageObservers.forEach { it.notify(source, FlippingMessages.flipStarted, null) }
    }

    @JvmStatic
    fun flipEnded(source: Any?, page: Int) {
        messageObservers.forEach { it.notify(source, FlippingMessages.flipEnded, page) }
        pageObservers.forEach { it(page) }
    }
}
