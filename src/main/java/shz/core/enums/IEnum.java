package shz.core.enums;

/**
 * 枚举接口,{@link EnumHelp#enumClass(String)}按名称查找实现它的枚举
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public interface IEnum<K,V>{
}
