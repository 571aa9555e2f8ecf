/*
 * Marker constants for an absent class, object and string. OBJECT is a fresh Object, so only an
 * identity comparison matches it, while STRING is the ordinary text "null".
 */
package shz.core.constant;

/** 空值标记常量 */
public final class NullConstant {

  private NullConstant() {
    throw new IllegalStateException();
  }

  /** 表示不存在的类 */
  public static final Class<?> CLASS = NullConstant.class;
  /** 表示不存在的对象 */
  public static final Object OBJECT = new Object();
  /** 表示不存在的字符串 */
  public static final String STRING = "null";
}
