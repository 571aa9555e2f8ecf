/*
 * Shared empty arrays and character alphabets. The alphabets are built either from fixed strings
 * or by filtering the printable ASCII range with printable().
 */
package shz.core.constant;

import java.util.function.IntPredicate;

/** 数组常量 */
public final class ArrayConstant {

  private ArrayConstant() {
    throw new IllegalStateException();
  }

  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

  private static final String DIGIT = "0123456789";
  private static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

  /** 可见ASCII字符('!'~'~')中满足条件的字符,按ASCII顺序 */
  private static char[] printable(IntPredicate predicate) {
    StringBuilder sb = new StringBuilder();
    // '!' is 33 and '~' is 126, so the range holds 94 characters, which are exactly CHAR_ARRAY_94.
    // Removing letters and digits leaves the 32 in CHAR_SYMBOL. Every filtered alphabet,
    // CHAR_SIMPLE_URL included, keeps ASCII order, not the order of the listed symbols.
    for (char c = '!'; c <= '~'; c++) if (predicate.test(c)) sb.append(c);
    return sb.toString().toCharArray();
  }

  public static final char[] CHAR_ARRAY_2 = "01".toCharArray();
  public static final char[] CHAR_ARRAY_8 = "01234567".toCharArray();
  public static final char[] CHAR_ARRAY_10 = DIGIT.toCharArray();
  public static final char[] CHAR_ARRAY_16 = (DIGIT + "abcdef").toCharArray();
  /**
   * The order is digits, then A-Z, then a-z, so index 10 is 'A' and index 36 is 'a'.
   */
  public static final char[] CHAR_ARRAY_62 = (DIGIT + UPPERCASE + LOWERCASE).toCharArray();
  public static final char[] CHAR_ARRAY_94 = printable(c -> true);

  public static final char[] CHAR_UPPERCASE = UPPERCASE.toCharArray();
  public static final char[] CHAR_LOWERCASE = LOWERCASE.toCharArray();
  /** 既非字母也非数字的可见ASCII字符 */
  public static final char[] CHAR_SYMBOL = printable(c -> !Character.isLetterOrDigit(c));

  public static final char[] CHAR_INT_IP = ("." + DIGIT).toCharArray();
  public static final char[] CHAR_DOMAIN = ("-." + DIGIT + LOWERCASE).toCharArray();
  /** RFC 3986 允许出现在URL中的字符(unreserved与reserved) */
  public static final char[] CHAR_SIMPLE_URL =
      printable(c -> Character.isLetterOrDigit(c) || "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0);
}
