/*
 * Makes an implementing enum's code its constant name().
 */
package shz.core.enums;

/**
 * 通过枚举类定义get(code)，其中code为name()
 */
public interface NameCodeEnum<V> extends IEnum<String, V> {
    @Override
    default String getCode() {
        return name();
    }
}
