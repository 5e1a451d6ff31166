package flipboard.toolbox.persist;

import java.lang.reflect.Type;

/**
 * Stores objects by key.
 */
public interface Persister {

    /** @return the object stored under the key, or null when there is none. */
    Object read(String key, Type type);

    void write(String key, Object value);

    void remove(String key);
}
