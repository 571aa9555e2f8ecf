/*
 * Type annotation kept at run time that carries a request's URL, HTTP method, proxy and timeouts,
 * all as strings.
 */
package shz.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** API请求配置(注解在AbstractApiRequest子类上) */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiConfig {
	String url();

	String method() default "GET";

	String proxyHost() default "";

	/**
	 * The port and timeouts are strings too; the defaults are port "0" and 10000 milliseconds for
	 * each timeout.
	 */
	String proxyPort() default "0";

	String connectTimeoutMills() default "10000";

	String readTimeoutMills() default "10000";
}
