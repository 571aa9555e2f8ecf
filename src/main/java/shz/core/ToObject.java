/*
 * Parses a string into a String, a primitive or its wrapper, chosen by the target class. Any other
 * class raises PRException with the type name.
 */
package shz.core;

import shz.core.msg.ServerFailureMsg;

/** 字符串转换为对象 */
public final class ToObject {

  private ToObject() {
    throw new IllegalStateException();
  }

  /** 将字符串转换为String,基本类型或其包装类型 */
  public static Object parse(String s, Class<?> cls) {
    if (cls == String.class) return s;
    // Boolean.valueOf gives true only for "true" in any letter case; any other text, null
    // included, gives false.
    if (cls == boolean.class || cls == Boolean.class) return Boolean.valueOf(s);
    if (cls == byte.class || cls == Byte.class) return Byte.valueOf(s);
    // Only the first character is taken: "xyz" gives 'x', and an empty string throws
    // StringIndexOutOfBoundsException.
    if (cls == char.class || cls == Character.class) return s.charAt(0);
    if (cls == short.class || cls == Short.class) return Short.valueOf(s);
    if (cls == int.class || cls == Integer.class) return Integer.valueOf(s);
    if (cls == long.class || cls == Long.class) return Long.valueOf(s);
    if (cls == float.class || cls == Float.class) return Float.valueOf(s);
    if (cls == double.class || cls == Double.class) return Double.valueOf(s);
    throw PRException.of(ServerFailureMsg.fail("不支持的类型:%s", cls.getTypeName()));
  }
}
