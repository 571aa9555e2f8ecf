/*
 * Turns a file: URL into a decoded path string.
 */
package shz.core;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** 文件辅助类 */
public final class FileHelp {

  private FileHelp() {
    throw new IllegalStateException();
  }

  /** file:协议URL解码后的文件路径 */
  public static String fromUrl(URL url) {
    // Plus signs are escaped first because URLDecoder reads a bare '+' as a space; "/a+b%20c"
    // becomes "/a+b c".
    return URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
