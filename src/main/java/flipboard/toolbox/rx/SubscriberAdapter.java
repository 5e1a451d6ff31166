package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * A {@link Subscriber} that does nothing; subclasses override the callbacks they need. Errors are
 * swallowed, so a stream subscribed with it never throws OnErrorNotImplementedException.
 */
public class SubscriberAdapter<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
