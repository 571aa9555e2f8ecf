package shz.core.enums;

import java.util.List;

import shz.core.model.CodeValue;

/**
 * <pre>
 * 类型枚举，无{@code code}，通过{@code name}定义{@code code()}
 * 用于类型判断，无值
 * 类型描述使用{@link shz.core.model.CodeValue}
 * </pre>
 */
public interface TypeEnum extends SimpleEnum {
    /**
     * Type descriptions come from this CodeValue list, since getValue is null.
     */
    List<CodeValue> codeValues();
}
