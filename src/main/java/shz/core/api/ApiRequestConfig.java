/*
 * Mutable holder with one public String field for each ApiConfig attribute, under the same names.
 */
package shz.core.api;

/** ApiConfig注解的值 */
public class ApiRequestConfig {
	public String url;
	public String method;
	public String proxyHost;
	public String proxyPort;
	public String connectTimeoutMills;
	public String readTimeoutMills;
}
