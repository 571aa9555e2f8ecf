package shz.core.compute;

import shz.core.enums.NameCodeEnum;

/**
 * 计算枚举
 * @see #compute
 */
public interface ComputeEnum<T, D extends ComputeDetail<T, D>> extends NameCodeEnum<String> {
    /**
     * 计算
     * @param detail 明细
     * @return 最终结果
     */
    T compute(D detail);
}
