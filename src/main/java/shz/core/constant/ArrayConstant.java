/*
 * Holds one shared zero-length Object array so callers need not allocate a new empty array.
 */
package shz.core.constant;

/**
 * 数组常量
 */
public final class ArrayConstant {
    private ArrayConstant() {
        throw new IllegalStateException();
    }

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
