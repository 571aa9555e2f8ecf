/*
 * Collects varargs into a set that keeps insertion order.
 */
package shz.core;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** set收集 */
public final class ToSet {

  private ToSet() {
    throw new IllegalStateException();
  }

  /** 保持插入顺序的set */
  @SafeVarargs
  public static <E> Set<E> asSet(E... es) {
    // Later duplicates are dropped: asSet("b", "a", "b") gives [b, a].
    return new LinkedHashSet<>(Arrays.asList(es));
  }
}
