package shz.core.api;

/**
 * API请求
 *
 * @param <D> 请求参数类型
 * @param <T> 请求的返回类
 */
@SuppressWarnings("unused")
public interface ApiRequest<D, T extends ApiResponse> {

	/**
	 * 执行API请求
	 * @param req 请求参数
	 * @return 请求结果
	 */
	T execute(D req);

	/**
	 * 执行API请求
	 *
	 * @return 请求结果
	 */
	default T execute() { return execute(null); }
}
