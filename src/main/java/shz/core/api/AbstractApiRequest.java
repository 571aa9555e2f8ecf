/*
 * Builds and sends one HTTP request per execute call from the subclass's own fields. Non-ignored
 * fields become a map; init, url and body shape the request. HttpHelp.requestIs sends it with
 * settings copied from the class's ApiConfig annotation, and analysis turns the text read back
 * into T. Subclasses customise it through the protected hooks, and the headers map lives on the
 * instance, reused by every call.
 */
package shz.core.api;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import shz.core.AccessibleHelp;
import shz.core.Help;
import shz.core.HttpHelp;
import shz.core.IOHelp;
import shz.core.PRException;
import shz.core.ToMap;
import shz.core.ToObject;
import shz.core.msg.ServerFailureMsg;
import shz.core.tuple.Tuple2;

@SuppressWarnings("unchecked")
public abstract class AbstractApiRequest<D, T extends ApiResponse>
		implements ApiRequest<D, T> {

	/** ApiRequest<D, T>的T类型 */
	@ApiIgnore
	protected final Class<T> tCls;
	@ApiIgnore
	protected final ApiRequestConfig config;
	@ApiIgnore
	protected final Map<String, String> headers;

	protected AbstractApiRequest() {
		tCls = AccessibleHelp.getParameterizedType(getClass(), AbstractApiRequest.class, "T");
		// getConfig is overridable and runs inside this constructor, before any subclass field
		// initializer, so an override must not rely on subclass state.
		config = getConfig();
		headers = new HashMap<>();
	}

	protected ApiRequestConfig getConfig() {
		Class<?> cls = getClass();
		ApiConfig config = cls.getAnnotation(ApiConfig.class);
		ServerFailureMsg.requireNon(config == null,
				"API请求类:%s缺少ApiConfig注解", cls.getTypeName());
		ApiRequestConfig requestConfig = new ApiRequestConfig();
		requestConfig.url = config.url();
		requestConfig.method = config.method();
		requestConfig.proxyHost = config.proxyHost();
		requestConfig.proxyPort = config.proxyPort();
		requestConfig.connectTimeoutMills = config.connectTimeoutMills();
		requestConfig.readTimeoutMills = config.readTimeoutMills();
		return requestConfig;
	}

	@Override
	public final T execute(D data) {
		Map<String, Object> dataMap = dataMap();
		init(data, dataMap);
		// Hooks run in this order over the same map, so init can add or change entries that url
		// and body read; exceptions thrown up to before are not wrapped by the catch below.
		String url = url(dataMap);
		String body = body(dataMap);
		before(url, body);
		try {
			// Port and timeouts are strings parsed on every call, so a non-numeric ApiConfig value
			// fails only at execute, wrapped in PRException; a null body sends no bytes.
			String result = read(HttpHelp.requestIs(
					url, this::sslContext, headers,
					config.method, Objects.nonNull(body) ? body.getBytes(charset()) : null,
					config.proxyHost, Integer.parseInt(config.proxyPort),
					Integer.parseInt(config.connectTimeoutMills),
					Integer.parseInt(config.readTimeoutMills)));
			after(url, body, result);
			return analysis(result);
		} catch (Exception e) {
			throw PRException.of(e);
		}
	}

	/**
	 * 字段提取为Map
	 */
	private Map<String, Object> dataMap() {
		// By default ignoreField drops ApiIgnore fields, which keeps tCls, config and headers out
		// of the request data.
		List<Field> fields = AccessibleHelp.fields(getClass(), e -> !ignoreField(e));
		if (fields.isEmpty()) return ToMap.get().build();
		Map<String, Object> dataMap = ToMap.get(fields.size()).build();
		for (Field field : fields)
			try {
				String name = field.getName();
				Object obj = field.get(this);
				// A null field with ApiValue takes its text, passed through apiValue and converted
				// by ToObject.parse to the field's type.
				if (Objects.isNull(obj)) {
					ApiValue value = field.getAnnotation(ApiValue.class);
					if (Objects.nonNull(value))
						obj = ToObject.parse(apiValue(value.value()), field.getType());
				}
				Tuple2<Boolean, String> key;
				Tuple2<Boolean, Object> val;
				// An entry is added only when nameFilter and valueFilter both return non-null and
				// not ignored; by default a field still null after the ApiValue step is left out.
				if (Objects.nonNull(key = nameFilter(name, obj)) && !Help.isTrue(key._1) && Objects.nonNull(val = valueFilter(name, obj))) {
					if (!Help.isTrue(val._1)) dataMap.put(key._2, val._2);
				}
			} catch (IllegalAccessException e) { /* NONE */ }
		return dataMap;
	}

	/**
	 * 字段筛选
	 * <p>
	 * 默认忽略ApiIgnore注解的字段
	 *
	 * @param e 字段
	 * @return 返回true才会被忽略
	 */
	protected boolean ignoreField(Field e) { return e.isAnnotationPresent(ApiIgnore.class); }

	/** ApiValue.value的处理 */
	protected String apiValue(final String apiValue) { return apiValue; }

	/**
	 * key process
	 *
	 * @param k     字段名称
	 * @param value 字段值
	 * @return Tuple2![是否忽略:default False, key:default 字段名称]
	 */
	protected Tuple2<Boolean, String> nameFilter(String k, Object value) { return Tuple2.apply(Boolean.FALSE, k); }

	/**
	 * Value process
	 * <p>
	 * default rule: value为null则忽略字段
	 *
	 * @param k     字段名称
	 * @param value 字段值
	 * @return Tuple2![是否忽略:default kv中v==null, v:default 字段值]
	 */
	protected Tuple2<Boolean, Object> valueFilter(String k, Object value) { return Tuple2.apply(Objects.isNull(value), value); }

	/**
	 * API请求初始化
	 * <p>
	 * 可用于处理一些前置操作, 设置属性
	 */
	protected void init(D d, Map<String, Object> reqMap){}

	/**
	 * API的url
	 * <p>
	 * 可能会对url进行加工(比如附加参数)
	 */
	protected String url(Map<String, Object> dataMap) { return config.url; }

	/**
	 * 初始化SSLContext
	 */
	protected SSLContext sslContext() { return null; }

	/**
	 * API的body
	 *
	 * @return null表示body不存在
	 */
	protected String body(Map<String, Object> dataMap) { return null; }

	/**
	 * API的编码格式
	 * <p>
	 * 默认：UTF-8
	 */
	protected Charset charset() { return StandardCharsets.UTF_8; }

	/**
	 * API的请求执行前操作
	 */
	protected void before(String url, String body){}

	/**
	 * API请求读取
	 */
	protected String read(InputStream is) { return IOHelp.read(IOHelp.getBr(is, charset())); }

	/**
	 * API的请求执行后操作
	 */
	protected void after(String url, String body, String result){}

	/**
	 * API返回值的分析
	 */
	protected abstract T analysis(String response);
}
