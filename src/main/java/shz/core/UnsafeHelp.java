/*
 * Reads the sun.misc.Unsafe singleton once by reflection and hands the same instance to every
 * caller.
 */
package shz.core;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Unsafe辅助类 */
public final class UnsafeHelp {

  private UnsafeHelp() {
    throw new IllegalStateException();
  }

  private static final Unsafe UNSAFE;

  static {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      UNSAFE = (Unsafe) field.get(null);
    } catch (Exception e) {
      // A failure here fails class initialization, so the problem shows up on first use of
      // UnsafeHelp.
      throw new Error(e);
    }
  }

  public static Unsafe getUnsafe() {
    return UNSAFE;
  }
}
