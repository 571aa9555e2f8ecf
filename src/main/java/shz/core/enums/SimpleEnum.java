/*
 * Enums with name-based codes and no value; getValue always returns null.
 */
package shz.core.enums;

/**
 * 简单枚举，无值类型
 */
public interface SimpleEnum extends NameCodeEnum<String> {
    @Override
    default String getValue() {
        return null;
    }
}
