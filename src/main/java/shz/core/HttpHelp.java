/*
 * Issues HTTP requests through HttpURLConnection and wraps them in per-method helpers. requestIs
 * does the work. It opens the connection, optionally through an HTTP proxy, and applies a
 * caller-supplied SSL context to HTTPS connections. It then sets headers, timeouts and body, and
 * hands back the response stream only for 2xx codes. request reads that stream into a string, and
 * the verb helpers and multipart upload build on request with fixed defaults. Errors inside
 * requestIs are rethrown through PRException.of.
 */
package shz.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import shz.core.msg.FailureMsg;

public final class HttpHelp {

  private HttpHelp() {
    throw new IllegalStateException();
  }

  /** 向URL追加GET参数 */
  public static String jointUrl(String url, Map<String, ?> params) {
    // Null or empty params leave the url untouched. Keys and values are URL-encoded after
    // String.valueOf, so a null value is sent as the text "null".
    if (NullHelp.isEmpty(params)) return url;
    StringBuilder sb = new StringBuilder();
    params.forEach(
        (k, v) ->
            sb.append("&")
                .append(Coder.urlEncode(k))
                .append("=")
                .append(Coder.urlEncode(String.valueOf(v))));
    // Each pair is prefixed with '&'. A url without '?' gets '?' and the first '&' is dropped, so
    // "/p" with a=1 becomes "/p?a=1", while "/p?x=2" becomes "/p?x=2&a=1".
    return url.contains("?") ? (url + sb.toString()) : (url + "?" + sb.substring(1));
  }

  /** HTTP请求 */
  public static InputStream requestIs(
      String url,
      Supplier<SSLContext> sslContext,
      Map<String, String> header,
      String method,
      byte[] body,
      String proxyHost,
      int proxyPort,
      int connectTimeout,
      int readTimeout) {
    try {
      URL uri = new URL(url);
      HttpURLConnection conn;
      // The proxy is used only when both a non-blank host and a positive port are given.
      if (NullHelp.nonBlank(proxyHost) && proxyPort > 0) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        conn = (HttpURLConnection) uri.openConnection(proxy);
      } else conn = (HttpURLConnection) uri.openConnection();

      // HTTPS
      if (sslContext != null && conn instanceof HttpsURLConnection) {
        // The supplier is asked only for HTTPS connections. A null context keeps the connection's
        // default socket factory.
        SSLContext ssl = sslContext.get();
        if (ssl != null) ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
      }

      // 设置header参数
      if (NullHelp.nonEmpty(header)) header.forEach(conn::setRequestProperty);

      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod(method);
      // Timeouts are in milliseconds, and zero means no timeout for HttpURLConnection.
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(readTimeout);
      // Output is switched on only for a non-empty body. getOutputStream opens the connection
      // itself, so the body is written before connect(), which then has nothing left to do.
      if (NullHelp.nonEmpty(body)) {
        conn.setDoOutput(true);
        conn.getOutputStream().write(body);
      }
      conn.connect();
      int responseCode = conn.getResponseCode();
      // Any status outside 200..299 becomes a failure carrying the code and message. The catch
      // below passes it through PRException.of like every other error.
      if (responseCode < 200 || responseCode > 299)
        throw PRException.of(FailureMsg.fail(responseCode, conn.getResponseMessage()));
      // The returned stream is open, and reading and closing it is left to the caller.
      return conn.getInputStream();
    } catch (Throwable t) {
      throw PRException.of(t);
    }
  }

  /** HTTP请求 */
  public static InputStream requestIs(
      String url, Map<String, String> header, String method, byte[] body) {
    // Defaults are the default SSL context with no extra certificates, no proxy, and 10-second
    // connect and read timeouts.
    return requestIs(
        url, HttpHelp::getDefaultSSLContext, header, method, body, null, 0, 10000, 10000);
  }

  /** 获取默认SSL上下文 */
  public static SSLContext getDefaultSSLContext(Certificate... certificates) {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // With no certificates the trust managers are null, so the JDK's default trust store
      // applies; otherwise only the given certificates serve as anchors. A setup failure returns
      // null, which requestIs treats as keeping the default factory.
      context.init(
          null,
          certificates.length == 0 ? null : new SSL509TrustManager[] {new SSL509TrustManager(certificates)},
          null);
      return context;
    } catch (GeneralSecurityException | IOException e) {
      return null;
    }
  }

  /** 以给定证书为信任锚按PKIX校验服务端证书链 */
  private static final class SSL509TrustManager implements X509TrustManager {
    private final X509TrustManager pkix;

    SSL509TrustManager(Certificate... certificates) throws GeneralSecurityException, IOException {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) creates an empty keystore, and each certificate is stored under its index
      // as alias.
      keyStore.load(null, null);
      for (int i = 0; i < certificates.length; i++) keyStore.setCertificateEntry(String.valueOf(i), certificates[i]);
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(keyStore);
      // The first trust manager from a factory using the platform's default algorithm checks
      // chains against that keystore, and server checks are delegated to it.
      this.pkix = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      pkix.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /** HTTP请求 */
  public static String request(
      String url,
      Supplier<SSLContext> sslContext,
      Map<String, String> header,
      String method,
      byte[] body,
      String proxyHost,
      int proxyPort,
      int connectTimeout,
      int readTimeout,
      Charset charset) {
    InputStream is =
        requestIs(
            url, sslContext, header, method, body, proxyHost, proxyPort, connectTimeout, readTimeout);
    StringWriter sw = new StringWriter();
    // The whole response body is decoded with the given charset and collected in memory.
    IOHelp.read(IOHelp.getBr(is, charset), sw);
    return sw.toString();
  }

  /** HTTP请求 */
  public static String request(
      String url, Map<String, String> header, String method, byte[] body) {
    // Uses the same defaults as the short form of requestIs, with UTF-8 decoding.
    return request(
        url,
        HttpHelp::getDefaultSSLContext,
        header,
        method,
        body,
        null,
        0,
        10000,
        10000,
        StandardCharsets.UTF_8);
  }

  /** HTTP GET请求 */
  public static String get(String url, Map<String, String> header) {
    return request(url, header, "GET", null);
  }

  /** HTTP HEAD请求 */
  public static String head(String url, Map<String, String> header) {
    return request(url, header, "HEAD", null);
  }

  /** HTTP POST请求 */
  public static String post(String url, Map<String, String> header, byte[] body) {
    return request(url, header, "POST", body);
  }

  /** HTTP PUT请求 */
  public static String put(String url, Map<String, String> header, byte[] body) {
    return request(url, header, "PUT", body);
  }

  /** HTTP PATCH请求 */
  public static String patch(String url, Map<String, String> header, byte[] body) {
    return request(url, header, "PATCH", body);
  }

  /** HTTP DELETE请求 */
  public static String delete(String url, Map<String, String> header) {
    return request(url, header, "DELETE", null);
  }

  /** HTTP OPTIONS请求 */
  public static String options(String url, Map<String, String> header) {
    return request(url, header, "OPTIONS", null);
  }

  /** HTTP TRACE请求 */
  public static String trace(String url, Map<String, String> header, byte[] body) {
    return request(url, header, "TRACE", body);
  }

  /** HTTP CONNECT请求 */
  public static String connect(String url, Map<String, String> header) {
    return request(url, header, "CONNECT", null);
  }

  /** Multipart文件上传请求 */
  public static String uploadMultipartFile(
      String url, String name, byte[] bytes, String filename) {
    // The boundary from Help.uuid is declared in the Content-Type header and must match the
    // markers written into the body below.
    String boundary = Help.uuid();
    Map<String, String> headers =
        ToMap.get(4)
            .put("Accept", "*/*")
            .put("Transfer-Encoding", "gzip,deflate,binary")
            .put("Connection", "keep-alive")
            .put("Content-Type", "multipart/form-data; boundary=" + boundary)
            .build();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The body layout is: opening boundary, the part's Content-Disposition, a blank line, the
      // raw bytes, CRLF, then the closing boundary ending in '--'. getBytes() without a charset
      // uses the platform default, which matters for non-ASCII names.
      baos.write(("--" + boundary + "\r\n").getBytes());
      baos.write(
          ("Content-Disposition: form-data; name=" + "\"" + name + "\"; filename=" + "\"" + filename + "\""
                  + "\r\n")
              .getBytes());
      baos.write("\r\n".getBytes());
      baos.write(bytes);
      baos.write("\r\n".getBytes());
      baos.write(("--" + boundary + "--" + "\r\n").getBytes());
    } catch (IOException e) {
      throw PRException.of(e);
    }
    return post(url, headers, baos.toByteArray());
  }

  /** Multipart文件上传请求 */
  public static String uploadMultipartFile(String url, byte[] bytes, String filename) {
    // Uses "file" as the form field name.
    return uploadMultipartFile(url, "file", bytes, filename);
  }
}
