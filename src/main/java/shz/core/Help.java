/*
 * Small static helpers for formatting, null-tolerant Boolean checks and hyphen-free UUIDs, plus
 * adapters that feed a supplier's or a collection's items to a consumer supplied later.
 */
package shz.core;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 通用辅助类 */
public final class Help {

  private Help() {
    throw new IllegalStateException();
  }

  public static String format(String format, Object... args) {
    return String.format(format, args);
  }

  public static boolean isTrue(Boolean b) {
    return Boolean.TRUE.equals(b);
  }

  /** 无横线的随机UUID */
  public static String uuid() {
    // The 36-character UUID text loses its four hyphens, leaving 32 hex digits.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /** 将supplier提供的数据依次交给消费者,直到supplier返回null */
  public static <E> Consumer<Consumer<E>> runnable(Supplier<E> supplier) {
    return consumer -> {
      // The first null ends the loop, so the supplier cannot hand null over as data, and each
      // accept call drains whatever the supplier still has.
      for (E e; (e = supplier.get()) != null; ) consumer.accept(e);
    };
  }

  /** 将集合中的数据依次交给消费者 */
  public static <E> Consumer<Consumer<E>> runnable(Collection<E> collection) {
    // The collection is bound now but iterated only when the returned consumer is accepted, so it
    // sees the contents at that moment.
    return collection::forEach;
  }
}
