/*
 * Collects a stream into a HashSet sized for an expected element count.
 */
package shz.core;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Set 收集帮助类
 */
public final class ToSet {
    private ToSet() {
        throw new IllegalStateException();
    }

    /**
     * 收集为可变 Set,容量按期望元素数设置
     */
    public static <E> Set<E> explicitCollect(Stream<E> stream, int expectedSize) {
        // A capacity of expectedSize / 0.75 + 1 avoids resizing at the default load factor; for
        // example, 6 gives 9.
        return stream.collect(Collectors.toCollection(() -> new HashSet<>((int) (expectedSize / 0.75f) + 1)));
    }
}
