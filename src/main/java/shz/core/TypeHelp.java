/*
 * Reduces a reflective Type to a raw Class, recursing through parameterized, generic array, type
 * variable and wildcard forms.
 */
package shz.core;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * 类型帮助类
 */
public final class TypeHelp {
    private TypeHelp() {
        throw new IllegalStateException();
    }

    /**
     * Type 对应的 Class,类型变量及通配符取第一个上界
     */
    public static Class<?> toClass(Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return toClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType)
            return Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        if (type instanceof TypeVariable)
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        if (type instanceof WildcardType)
            return toClass(((WildcardType) type).getUpperBounds()[0]);
        return null;
    }
}
