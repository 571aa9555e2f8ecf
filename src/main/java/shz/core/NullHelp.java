/*
 * Null and emptiness checks for strings, collections, maps, arrays and numbers, plus guards that
 * throw PRException when a check holds.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import shz.core.msg.ServerFailureMsg;

/** 空值辅助类 */
public final class NullHelp {

  private NullHelp() {
    throw new IllegalStateException();
  }

  /** null或空的字符序列,集合,Map,数组 */
  public static boolean isEmpty(Object o) {
    if (o == null) return true;
    if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
    if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
    if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
    // Any other non-null object counts as non-empty, so an Integer 0 or a custom container gives
    // false.
    return o.getClass().isArray() && Array.getLength(o) == 0;
  }

  public static boolean nonEmpty(Object o) {
    return !isEmpty(o);
  }

  /** 为空或仅含空白字符的字符序列 */
  public static boolean isBlank(Object o) {
    return isEmpty(o) || o instanceof CharSequence && o.toString().isBlank();
  }

  public static boolean nonBlank(Object o) {
    return !isBlank(o);
  }

  /** null或等于0的数字 */
  public static boolean isZero(Object o) {
    // null counts as zero, and numbers are compared through doubleValue, so 0, 0L and -0.0 are all
    // zero. A non-number gives false.
    return o == null || o instanceof Number && ((Number) o).doubleValue() == 0D;
  }

  /** 条件成立时抛出异常 */
  public static void requireNon(boolean condition) {
    // The exception fires when the condition is true, the reverse of an assert.
    if (condition) throw PRException.of(ServerFailureMsg.fail("参数不满足条件"));
  }

  /** 为空时抛出异常 */
  public static void requireNonEmpty(Object o) {
    requireNon(isEmpty(o));
  }

  /** 指定数组类型的空数组 */
  @SuppressWarnings("unchecked")
  public static <T> T empty(Class<T> arrayType) {
    // arrayType must be an array class: for String[].class this returns new String[0].
    return (T) Array.newInstance(arrayType.getComponentType(), 0);
  }
}
