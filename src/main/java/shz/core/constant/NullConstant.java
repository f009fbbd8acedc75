/*
 * Provides a sentinel Class, NullConstant itself, that a cache unable to hold null can store to
 * mean no such class.
 */
package shz.core.constant;

/**
 * 空值常量(用于不能存放 null 的缓存)
 */
public final class NullConstant {
    private NullConstant() {
        throw new IllegalStateException();
    }

    /**
     * 表示"无此类"
     */
    public static final Class<?> CLASS = NullConstant.class;
}
