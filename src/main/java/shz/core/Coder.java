package shz.core;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import shz.core.constant.ArrayConstant;

public final class Coder {

  private Coder() {
    throw new IllegalStateException();
  }

  private static MessageDigest getInstance(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw PRException.of(e);
    }
  }

  /** HASH */
  public static byte[] hash(byte[] bytes, String algorithm) {
    // A fresh MessageDigest is obtained per call, so callers share no digest state.
    MessageDigest instance = getInstance(algorithm);
    instance.update(bytes);
    return instance.digest();
  }

  /** 十六进制编码 */
  public static String hexEncode(byte[] bytes) {
    if (NullHelp.isEmpty(bytes)) return "";
    // Each byte yields two chars, high nibble first, with each nibble (0..15) indexing the
    // 16-entry table.
    char[] chars = new char[bytes.length << 1];
    int idx = 0;
    for (byte b : bytes) {
      chars[idx++] = ArrayConstant.CHAR_ARRAY_16[(b >>> 4) & 0x0F];
      chars[idx++] = ArrayConstant.CHAR_ARRAY_16[b & 0x0F];
    }
    return new String(chars);
  }

  /** 十六进制解码 */
  public static byte[] hexDecode(String s) {
    if (NullHelp.isBlank(s)) return ArrayConstant.EMPTY_BYTE_ARRAY;
    // Odd lengths are rejected up front because every byte needs a digit pair.
    if ((s.length() & 1) != 0)
      throw new IllegalArgumentException(Help.format("非法十六进制编码,长度%d", s.length()));
    byte[] bytes = new byte[s.length() >>> 1];
    for (int i = 0; i < s.length(); i += 2) {
      int h = Character.digit(s.charAt(i), 16), l = Character.digit(s.charAt(i + 1), 16);
      if (h < 0 || l < 0)
        throw new IllegalArgumentException(Help.format("%d或%d位置出现非法字符", i, i + 1));
      // Character.digit accepts either letter case; for example, "1f" gives h=1 and l=15,
      // producing byte 0x1F.
      bytes[i >>> 1] = (byte) ((h << 4) | l);
    }
    return bytes;
  }

  /** MD5 Hash */
  public static String md5(byte[] bytes) {
    return hexEncode(hash(bytes, "MD5"));
  }

  /** SHA256 Hash */
  public static String sha256(byte[] bytes) {
    return hexEncode(hash(bytes, "SHA-256"));
  }

  /** HmacSHA1 加密 */
  public static String hmacSha1(byte[] bytes, byte[] key) {
    SecretKey secretKey = new SecretKeySpec(key, "HmacSHA1");
    Mac mac;
    try {
      mac = Mac.getInstance("HmacSHA1");
      mac.init(secretKey);
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      throw PRException.of(e);
    }
    return hexEncode(mac.doFinal(bytes));
  }

  /** HASH */
  public static byte[] hash(InputStream is, String algorithm) {
    MessageDigest instance = getInstance(algorithm);
    // Each chunk IOHelp.read hands over is fed to the digest with its length, so only the filled
    // part of the buffer counts.
    IOHelp.read(is, (buffer, len) -> instance.update(buffer, 0, len));
    return instance.digest();
  }

  /** MD5 Hash */
  public static String md5(InputStream is) {
    return hexEncode(hash(is, "MD5"));
  }

  /** HASH */
  public static byte[] hash(File file, String algorithm) {
    return hash(IOHelp.getBis(file), algorithm);
  }

  /** MD5 Hash */
  public static String md5(File file) {
    return hexEncode(hash(file, "MD5"));
  }

  /** 字符串编码为Unicode */
  public static String unicodeEncode(String s) {
    if (NullHelp.isBlank(s)) return s;
    StringBuilder sb = new StringBuilder(s.length() * 6);
    for (int i = 0; i < s.length(); i++) {
      sb.append("\\u");
      String hex = Integer.toHexString(s.charAt(i));
      if (hex.length() != 4)
        if (hex.length() == 2) sb.append("00");
        else if (hex.length() == 1) sb.append("000");
        else sb.append("0");
      sb.append(hex);
    }
    return sb.toString();
  }

  /** Unicode编码为字符串 */
  public static String unicodeDecode(String s) {
    if (NullHelp.isBlank(s)) return s;
    // Output is gathered in a buffer of at most 1024 chars, which is flushed whole into sb through
    // the consumer when full. The four-digit holder, its fill count and the carried character all
    // start empty.
    char[] buffer = new char[Math.min(1024, s.length())];
    AtomicInteger bufferOffset = new AtomicInteger();
    char[] array4 = new char[4];
    AtomicInteger array4Offset = new AtomicInteger();
    AtomicReference<Character> last = new AtomicReference<>();
    StringBuilder sb = new StringBuilder();
    unicodeDecode0(s, buffer, bufferOffset, array4, array4Offset, last, sb::append);
    // After the run, leftovers are appended in this order: unflushed buffer chars, any partial
    // escape digits, then the carried final character.
    if (bufferOffset.get() > 0) sb.append(buffer, 0, bufferOffset.get());
    if (array4Offset.get() > 0) sb.append(array4, 0, array4Offset.get());
    if (last.get() != null) sb.append(last.get());
    return sb.toString();
  }

  private static void unicodeDecode0(
      String s,
      char[] buffer,
      AtomicInteger bufferOffset,
      char[] array4,
      AtomicInteger array4Offset,
      AtomicReference<Character> last,
      Consumer<char[]> consumer) {
    // When a character is carried over, getChar treats it as a virtual index 0 ahead of s, so the
    // length grows by one.
    int len = last.get() == null ? s.length() : (s.length() + 1);
    int i = 0;
    // This is the resume path for an escape whose digits were cut off last time. With the fresh
    // state from unicodeDecode the count is 0, so it is skipped.
    if (array4Offset.get() > 0) {
      for (int min = Math.min(4 - array4Offset.get(), len); i < min; i++)
        array4[array4Offset.getAndIncrement() + i] = getChar(s, i, last);
      if (array4Offset.get() != 4) {
        last.set(null);
        return;
      }
      addBuffer(buffer, bufferOffset, parseChar(array4), consumer);
      array4Offset.set(0);
    }
    // The loop stops one short of the end because spotting an escape needs a char and its
    // successor. A lone trailing char is kept in last instead.
    while (i < len - 1) {
      char cur = getChar(s, i, last), next;
      if (cur != '\\'
          || ((next = getChar(s, i + 1, last)) != 'u' && next != 'U')) // 反斜杠后跟u或U
      {
        addBuffer(buffer, bufferOffset, cur, consumer);
        i++;
        continue;
      }
      i += 2;
      int min = Math.min(len, i + 4), mark = i;
      for (; i < min; i++) array4[i - mark] = getChar(s, i, last);
      // Fewer than four digits remain, so the code records how many were collected and stops,
      // leaving them pending.
      if (min < mark + 4) {
        array4Offset.set(i - mark);
        break;
      }
      addBuffer(buffer, bufferOffset, parseChar(array4), consumer);
    }
    // Example: for "ab", 'a' goes to the buffer, the loop ends at i=1, and 'b' is carried in last.
    if (i == len - 1) last.set(getChar(s, i, last));
    else last.set(null);
  }

  private static char getChar(String s, int i, AtomicReference<Character> last) {
    if (last.get() == null) return s.charAt(i);
    if (i == 0) return last.get();
    return s.charAt(i - 1);
  }

  private static char parseChar(char[] array4) {
    // Integer.parseInt throws NumberFormatException when the four chars are not all hex digits.
    return (char) Integer.parseInt(new String(array4), 16);
  }

  private static void addBuffer(
      char[] buffer, AtomicInteger bufferOffset, char c, Consumer<char[]> consumer) {
    // The flush happens before the write, so the consumer always receives a completely full array.
    if (bufferOffset.get() == buffer.length) {
      consumer.accept(buffer);
      bufferOffset.set(0);
    }
    buffer[bufferOffset.getAndIncrement()] = c;
  }

  /** URL编码 */
  public static String urlEncode(String url, Charset charset) {
    try {
      // URLEncoder applies form encoding, so a space becomes '+'.
      return URLEncoder.encode(url, charset.name());
    } catch (UnsupportedEncodingException e) {
      throw PRException.of(e);
    }
  }

  /** URL编码 */
  public static String urlEncode(String url) {
    return urlEncode(url, StandardCharsets.UTF_8);
  }

  /** URL解码 */
  public static String urlDecode(String url, Charset charset) {
    try {
      return URLDecoder.decode(url, charset.name());
    } catch (UnsupportedEncodingException e) {
      throw PRException.of(e);
    }
  }

  /** URL解码 */
  public static String urlDecode(String url) {
    return urlDecode(url, StandardCharsets.UTF_8);
  }
}
