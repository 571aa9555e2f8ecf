/*
 * Mutable pair of a value and an int count; of(t) starts the count at 1.
 */
package shz.core.model;

/**
 * 计数器
 */
public final class Counter<T> {
    public T t;
    public int n;

    public static <T> Counter<T> of(T t, int n) {
        Counter<T> counter = new Counter<>();
        counter.t = t;
        counter.n = n;
        return counter;
    }

    public static <T> Counter<T> of(T t) {
        return of(t, 1);
    }
}
