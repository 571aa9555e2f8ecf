package shz.core.enums;

/**
 * 枚举接口
 *
 * @param <C> code类型
 * @param <V> value类型
 */
public interface IEnum<C, V> {
    C getCode();

    V getValue();

    /**
     * Matches Enum.name(), so an enum implementing this needs no extra method.
     */
    String name();
}
