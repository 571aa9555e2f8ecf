/*
 * Converts integers to and from a sign-and-magnitude binary text form held in char arrays, and
 * converts between character sequences, int code arrays and char arrays. The encoding puts a sign
 * flag ('1' negative, '0' positive) before the plain binary magnitude. It reserves "0" for zero
 * and reuses "10", which would otherwise mean negative zero, for the type's minimum value. The
 * decoders mirror exactly these special cases.
 */
package shz.core;

import java.util.List;

import shz.core.constant.ArrayConstant;

public final class ArrayHelp {

  private ArrayHelp() {
    throw new IllegalStateException();
  }

  private static final char[] ZERO = new char[] {'0'};
  private static final char[] MIN_VALUE = new char[] {'1', '0'};

  /** 获取数字的二进制编码 */
  public static char[] toBinaryChars(int i) {
    if (i == 0) return ZERO;
    boolean lt0 = i < 0;
    if (lt0) {
      // MIN_VALUE cannot be negated (-MIN_VALUE overflows back to itself), so it gets the reserved
      // "10" code.
      if (i == Integer.MIN_VALUE) return MIN_VALUE;
      i = -i;
    }
    // Example: -5 becomes "1" + "101" = "1101", and 5 becomes "0101".
    return ((lt0 ? 1 : 0) + Integer.toBinaryString(i)).toCharArray();
  }

  /** 获取数字的二进制编码 */
  public static char[] toBinaryChars(long j) {
    if (j == 0) return ZERO;
    boolean lt0 = j < 0;
    if (lt0) {
      if (j == Long.MIN_VALUE) return MIN_VALUE;
      j = -j;
    }
    return ((lt0 ? 1 : 0) + Long.toBinaryString(j)).toCharArray();
  }

  /** 将二进制编码转换为整数值 */
  public static int binaryCharsToInt(char[] a) {
    if (a.length == 1) {
      if (a[0] == '0') return 0;
      throw new IllegalArgumentException();
    }
    if (a.length == 2 && a[1] == '0') {
      if (a[0] == '1') return Integer.MIN_VALUE;
      throw new IllegalArgumentException();
    }
    // A sign flag plus at most 31 magnitude bits fits in 32 chars. The loop reads each '1' as
    // weight 2^(length-1-i), so "1101" gives 4+1 = 5, negated to -5. Magnitude characters other
    // than '1' count as zero bits.
    if (a.length > 32) throw new IllegalStateException();
    int num = 0;
    for (int i = 1; i < a.length; i++) if (a[i] == '1') num += (1 << (a.length - 1) - i);
    return a[0] == '1' ? -num : num;
  }

  /** 将二进制编码转换为整数值 */
  public static long binaryCharsToLong(char[] a) {
    if (a.length == 1) {
      if (a[0] == '0') return 0L;
      throw new IllegalArgumentException();
    }
    if (a.length == 2 && a[1] == '0') {
      if (a[0] == '1') return Long.MIN_VALUE;
      throw new IllegalArgumentException();
    }
    if (a.length > 64) throw new IllegalStateException();
    long num = 0;
    for (int i = 1; i < a.length; i++) if (a[i] == '1') num += (1L << (a.length - 1) - i);
    return a[0] == '1' ? -num : num;
  }

  /** 类型转换,str中所有字符作为原字符编码转为int[] */
  public static int[] toIntArray(CharSequence cs, int len) {
    if (cs == null || cs.length() == 0) return ArrayConstant.EMPTY_INT_ARRAY;
    // A len of zero or less means the whole sequence; otherwise at most len chars are taken.
    return cs.chars().limit(len <= 0 ? cs.length() : Math.min(cs.length(), len)).toArray();
  }

  /** 类型转换,str中所有字符作为原字符编码转为int[] */
  public static int[] toIntArray(CharSequence cs) {
    return toIntArray(cs, 0);
  }

  /** 类型转换int[] */
  public static char[] toCharArray(int[] array) {
    int len;
    if (array == null || (len = array.length) == 0) return ArrayConstant.EMPTY_CHAR_ARRAY;
    char[] charArray = new char[len];
    for (int i = 0; i < len; i++) charArray[i] = (char) array[i];
    return charArray;
  }

  /** 类型转换char[] */
  public static char[] toCharArray(List<Character> list) {
    int size;
    if (list == null || (size = list.size()) == 0) return ArrayConstant.EMPTY_CHAR_ARRAY;
    char[] charArray = new char[size];
    for (int i = 0; i < size; i++) charArray[i] = list.get(i);
    return charArray;
  }
}
