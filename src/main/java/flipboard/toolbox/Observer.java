package flipboard.toolbox;

/**
 * Hears the messages an observable object sends: the source, what happened, and an optional extra.
 */
public interface Observer<T, M, A> {

    void notify(T source, M message, A extra);
}
