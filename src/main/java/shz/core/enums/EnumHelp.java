/*
 * Looks up enum constants by enum class, by interface or by type name. Enum classes are read
 * straight from getEnumConstants. Interface and name lookups scan classes through
 * AccessibleHelp.consumerClasses and keep each outcome in a concurrent map. A miss is stored as a
 * sentinel, so a failed scan is not repeated either.
 */
package shz.core.enums;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.ArrayConstant;
import shz.core.constant.NullConstant;

/**
 * 枚举辅助类
 */
public final class EnumHelp{
    /**
     * Static helpers only, so construction always fails.
     */
    private EnumHelp(){
        throw new IllegalStateException();
    }
    /*---------------------------------获取枚举类的所有枚举值---------------------------------*/
    
    /**
     * 枚举类型的所有枚举值
     *
     * @param cls 枚举类型
     */
    public static <T> List<T> enumSet(Class<T> cls){
        // A null class or a non-enum class gives an empty immutable list.
        if(cls == null) return Collections.emptyList();
        final T[] enumConstants = cls.getEnumConstants();
        return enumConstants == null ? Collections.emptyList() : Arrays.asList(enumConstants);
    }
    
    /*---------------------------------获取接口的枚举---------------------------------*/
    
    private static final Map<Class<?>,Object[]> ENUM_CACHE = new ConcurrentHashMap<>(128);
    
    /**
     * 获取cls的所有枚举值<br>
     * - 如果cls不是接口,则返回cls.getEnumConstants()或null<br>
     * - 如果cls是接口,则扫描所有可见枚举,筛选与cls相关的枚举返回<br>
     *
     * @param cls 获取枚举所属类型
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getEnumConstants(Class<T> cls){
        if(cls == null) return null;
        final T[] enumConstants = cls.getEnumConstants();
        //枚举类型,直接返回枚举值
        if(enumConstants != null) return enumConstants;
        //非枚举类型,也非接口类型
        if(!cls.isInterface()) return null;
        //接口类型的枚举,扫描所有可见枚举进行筛选与接口实现类相关的枚举返回(该操作非常消耗性能,放缓存中)
        final Object[] array = ENUM_CACHE.computeIfAbsent(cls,k -> {
            final List<T> result = new LinkedList<>();
            AccessibleHelp.consumerClasses(c -> {
                // Takes every enum that implements or extends cls and collects all of their
                // constants in scan order.
                if(c.isEnum() && cls.isAssignableFrom(c)){
                    final T[] enums = (T[])c.getEnumConstants();
                    if(enums != null) result.addAll(Arrays.asList(enums));
                }
                return null;
            },0);
            // A miss is cached as the shared empty Object array. A hit becomes an array whose
            // component type is cls, so the unchecked cast to T[] holds.
            return result.isEmpty() ? ArrayConstant.EMPTY_OBJECT_ARRAY : result.toArray((T[])Array.newInstance(cls,0));
        });
        // The empty sentinel is compared by identity and turned back into null, so an interface
        // with no enums yields null on every call rather than an empty array. A hit returns the
        // cached array itself.
        return array == ArrayConstant.EMPTY_OBJECT_ARRAY ? null : (T[])array;
    }
    
    /*---------------------------------获取枚举的类型---------------------------------*/
    
    private static final Map<String,Class<?>> ENUM_TYPE_CLASS_CACHE = new ConcurrentHashMap<>(128);
    
    /**
     * 获取枚举类型,枚举类必须实现{@link IEnum}接口
     *
     * @param typeName 枚举类型的完整类名或简单类名
     */
    @SuppressWarnings("all")
    public static <T extends IEnum<?,?>> Class<T> enumClass(String typeName){
        if(NullHelp.isBlank(typeName)) return null;
        final Class<T> enumClass = (Class<T>)ENUM_TYPE_CLASS_CACHE.computeIfAbsent(typeName,k -> {
            // A dot after the first character marks a full class name, which is loaded directly;
            // otherwise the scan below compares simple names.
            if(typeName.indexOf(".") > 0){
                final Class<?> cls = ClassLoaderHelp.load(typeName);
                // Anything that isn't an enum implementing IEnum is stored as NullConstant.CLASS,
                // so the miss is cached; a null from computeIfAbsent would store nothing and the
                // lookup would run again.
                return cls != null && cls.isEnum() && IEnum.class.isAssignableFrom(cls) ? cls : NullConstant.CLASS;
            }
            final AtomicReference<Class<?>> reference = new AtomicReference<>();
            AccessibleHelp.consumerClasses(c -> {
                // If several enums share the simple name, which one is kept depends on the scan.
                if(c.isEnum() && IEnum.class.isAssignableFrom(c) && c.getSimpleName().equals(typeName)){
                    reference.set(c);
                    return 1;
                }
                return null;
            },1);
            final Class<?> cls = reference.get();
            return cls == null ? NullConstant.CLASS : cls;
        });
        // Cache keys are the names as given, so "Color" and "a.b.Color" are cached separately.
        return enumClass == NullConstant.CLASS ? null : enumClass;
    }
    
    /**
     * 获取枚举类型所有常量,枚举类必须实现{@link IEnum}接口
     *
     * @param typeName 枚举类型的完整类名或简单类名
     */
    @SuppressWarnings("all")
    public static <T extends IEnum<?,?>> T[] getEnumConstants(String typeName){
        final Class<T> enumClass = enumClass(typeName);
        // Null when the name resolves to no enum implementing IEnum.
        return enumClass == null ? null : enumClass.getEnumConstants();
    }
    
}
