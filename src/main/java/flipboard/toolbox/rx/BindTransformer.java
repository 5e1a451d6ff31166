package flipboard.toolbox.rx;

import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;

import rx.Observable;

/**
 * Binds streams to an activity's life: they are unsubscribed when the activity is destroyed.
 */
public class BindTransformer {

    public static <T> Observable.Transformer<T, T> bindTo(LifecycleProvider<ActivityEvent> activity) {
        return activity.<T>bindUntilEvent(ActivityEvent.DESTROY);
    }
}
