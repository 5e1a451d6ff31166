package flipboard.toolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A keyed pool of reusable objects (views), keeping at most a fixed number per key.
 */
public class RecycleBin<K> {

    private final Map<K, List<Object>> pools;
    private final int maxPerKey;

    /**
     * @param expectedKeys how many keys to make room for
     * @param maxPerKey    how many objects to keep under one key; more are dropped
     */
    public RecycleBin(int expectedKeys, int maxPerKey) {
        this.pools = new HashMap<>(Math.max(expectedKeys, 1) * 2);
        this.maxPerKey = maxPerKey;
    }

    /** An object put back under the key, or null when there is none. */
    public <T> T obtain(K key, Class<T> type) {
        List<Object> pool = pools.get(key);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        return type.cast(pool.remove(pool.size() - 1));
    }

    public void recycle(K key, Object object) {
        List<Object> pool = pools.get(key);
        if (pool == null) {
            pool = new ArrayList<>(maxPerKey);
            pools.put(key, pool);
        }
        if (pool.size() < maxPerKey) {
            pool.add(object);
        }
    }
}
