/*
 * Converts a value to a requested type by turning it into text and parsing that text, and answers
 * null instead of throwing when it cannot.
 */
package shz.core;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 值类型转换
 */
public final class FieldSetter {
    private FieldSetter() {
        throw new IllegalStateException();
    }

    /**
     * 在 String,基本类型及其包装类,BigInteger,BigDecimal,枚举(按常量名)之间转换
     *
     * @return 转换后的值,无法转换时为 null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object parse(Object value, Class<?> type) {
        if (value == null || type == null)
            return null;
        // Wrapping makes int.class and Integer.class take the same branch; reference types pass
        // through unchanged.
        Class<?> cls = MethodType.methodType(type).wrap().returnType();
        if (cls.isInstance(value))
            return value;
        // Enums go through their constant name, so an enum can convert to its name string or to
        // another enum with a same-named constant.
        String str = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        try {
            if (cls == String.class)
                return str;
            if (cls == Boolean.class)
                return "true".equalsIgnoreCase(str) ? Boolean.TRUE : "false".equalsIgnoreCase(str) ? Boolean.FALSE : null;
            if (cls == Character.class)
                return str.length() == 1 ? str.charAt(0) : null;
            // An unknown name throws IllegalArgumentException, which ends in null, as does
            // NumberFormatException from the number branches.
            if (cls.isEnum())
                return Enum.valueOf((Class) cls, str);
            if (cls == Double.class)
                return Double.valueOf(str);
            if (cls == Float.class)
                return Float.valueOf(str);
            if (cls == BigDecimal.class)
                return new BigDecimal(str);
            // Integral targets parse through BigDecimal, so 1.0 gives 1. A value of 1.5, or 300
            // for a Byte, fails the exact conversion and yields null.
            if (cls == BigInteger.class)
                return new BigDecimal(str).toBigIntegerExact();
            if (cls == Long.class)
                return new BigDecimal(str).longValueExact();
            if (cls == Integer.class)
                return new BigDecimal(str).intValueExact();
            if (cls == Short.class)
                return new BigDecimal(str).shortValueExact();
            if (cls == Byte.class)
                return new BigDecimal(str).byteValueExact();
        } catch (IllegalArgumentException | ArithmeticException e) {
            return null;
        }
        return null;
    }
}
