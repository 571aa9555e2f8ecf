/*
 * Opens and reads streams, turning every checked IOException into PRException. The read methods
 * close the input they are given, while the writer passed to read(Reader, Writer) stays open and
 * is only flushed. read(BufferedReader) builds its string by routing through read(Reader, Writer)
 * into a StringWriter.
 */
package shz.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.function.BiConsumer;

import shz.core.constant.ArrayConstant;

/** IO辅助类,读取后关闭输入 */
public final class IOHelp {

  private IOHelp() {
    throw new IllegalStateException();
  }

  public static BufferedInputStream getBis(File file) {
    try {
      return new BufferedInputStream(new FileInputStream(file));
    } catch (IOException e) {
      throw PRException.of(e);
    }
  }

  public static BufferedReader getBr(InputStream is, Charset charset) {
    return new BufferedReader(new InputStreamReader(is, charset));
  }

  /** 打开字符串所指URL的输入流 */
  public static InputStream getIsFromURL(String url) {
    try {
      return new URL(url).openStream();
    } catch (IOException e) {
      throw PRException.of(e);
    }
  }

  /** 读取全部字节,输入为null时返回空数组 */
  public static byte[] read(InputStream is) {
    // A null stream yields the shared zero-length array instead of throwing.
    if (is == null) return ArrayConstant.EMPTY_BYTE_ARRAY;
    try (InputStream in = is) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw PRException.of(e);
    }
  }

  /** 分段读取,consumer接收缓冲区及本次读取的长度 */
  public static void read(InputStream is, BiConsumer<byte[], Integer> consumer) {
    try (InputStream in = is) {
      // One 8192-byte buffer is reused for every chunk, so only its first len bytes are valid and
      // the consumer must copy them before returning. Unlike the single-argument read, is must be
      // non-null here.
      byte[] buffer = new byte[8192];
      for (int len; (len = in.read(buffer)) != -1; ) consumer.accept(buffer, len);
    } catch (IOException e) {
      throw PRException.of(e);
    }
  }

  public static String read(BufferedReader br) {
    StringWriter sw = new StringWriter();
    read(br, sw);
    return sw.toString();
  }

  /** 将reader的内容写入writer */
  public static void read(Reader reader, Writer writer) {
    try (Reader in = reader) {
      in.transferTo(writer);
      // Flushing pushes any buffered output through, because this method does not close the
      // writer.
      writer.flush();
    } catch (IOException e) {
      throw PRException.of(e);
    }
  }
}
