package flipboard.toolbox.rx

import com.trello.rxlifecycle.android.FragmentEvent
import rx.Observable

/**
 * A fragment that tells of its lifecycle events.
 */
interface LifecycleFragment {
    val lifecycleEvents: Observable<FragmentEvent>
}
