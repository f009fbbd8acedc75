/*
 * Null-tolerant emptiness checks for maps, collections, byte arrays and strings, in which null
 * always counts as empty or blank. Also a guard that throws IllegalArgumentException for a null or
 * empty collection.
 */
package shz.core;

import java.util.Collection;
import java.util.Map;

/**
 * 空值帮助类
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean nonEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean nonEmpty(byte[] array) {
        return !isEmpty(array);
    }

    /**
     * null,空字符串或仅含空白字符
     */
    public static boolean isBlank(String str) {
        // allMatch is true when there are no characters, so the empty string counts as blank;
        // spaces and tabs alone are blank, a single letter is not.
        return str == null || str.chars().allMatch(Character::isWhitespace);
    }

    public static boolean nonBlank(String str) {
        return !isBlank(str);
    }

    public static void requireNonEmpty(Collection<?> collection) {
        if (isEmpty(collection))
            throw new IllegalArgumentException("集合为空");
    }
}
