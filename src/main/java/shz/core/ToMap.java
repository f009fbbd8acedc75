/*
 * Fluent builder over a HashMap: put returns the builder for chaining, and build hands out that
 * same map, not a copy.
 */
package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Map 构建器
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int initialCapacity) {
        map = new HashMap<>(initialCapacity);
    }

    public static <K, V> ToMap<K, V> get(int initialCapacity) {
        return new ToMap<>(initialCapacity);
    }

    public ToMap<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    /**
     * 可变 Map,类型由接收方决定
     */
    @SuppressWarnings("unchecked")
    public <T extends Map<?, ?>> T build() {
        // Assigning the result to a non-HashMap type such as TreeMap throws ClassCastException.
        return (T) map;
    }
}
