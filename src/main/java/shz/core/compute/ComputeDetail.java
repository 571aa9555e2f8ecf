package shz.core.compute;

/**
 * 计算明细
 *
 * @param <T> 计算结果类型
 * @param <D> 明细类型
 */
public interface ComputeDetail<T, D extends ComputeDetail<T, D>> {
}
