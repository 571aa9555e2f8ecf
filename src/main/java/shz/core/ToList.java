/*
 * Builds lists: a fluent builder that presizes an ArrayList, stream collectors that fill a
 * presized ArrayList or a LinkedList and turn an empty result into the immutable empty list, a
 * bounded top-n pick over a min-priority queue, and a gatherer that runs suppliers on an executor
 * and polls their futures. The capacity arithmetic in reduce and calc is used by get and by the
 * collectors that take a capacity.
 */
package shz.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * list收集
 */
public final class ToList<E> {
    /**
     * build hands out this very list, so later add calls still change a list that was already
     * returned.
     */
    private final List<E> list;

    private ToList(int initialCapacity, int idx) {
        if (initialCapacity <= 0)
            this.list = new ArrayList<>();
        else
            this.list = new ArrayList<>(reduce(initialCapacity, idx));
    }

    /**
     * Finds the smallest start capacity that reaches cap after idx growth steps of old + old/2,
     * the step ArrayList uses when it grows. E.g. cap 100, idx 1: 200/3 = 66, calc gives 99 < 100,
     * so 67 is returned (67 + 33 = 100).
     */
    private int reduce(int cap, int idx) {
        if (idx <= 0 || cap < 3)
            return cap;
        int newCap = cap;

        for (int i = idx; i > 0; i--) {
            newCap = (newCap << 1) / 3;
        }

        for (; calc(newCap, idx) < cap; newCap++) ;
        return newCap;
    }

    private int calc(int newCap, int idx) {
        for (; idx > 0; idx--) {
            newCap += (newCap >> 1);
        }
        return newCap;
    }

    // -------------------------------------------------------------------------------------------------------

    public static <E> ToList<E> get(int initialCapacity, int idx) {
        return new ToList<>(initialCapacity, idx);
    }

    public static <E> ToList<E> get(int initialCapacity) {
        return new ToList<>(initialCapacity, 0);
    }

    public static <E> ToList<E> get() {
        return new ToList<>(0, 0);
    }

    /**
     * Unchecked cast to the caller's target type; a wrong type fails only where the result is
     * used.
     */
    public <T> T build() {
        return (T) this.list;
    }

    public ToList<E> add(Collection<? extends E> c) {
        list.addAll(c);
        return this;
    }

    public final <EE extends E> ToList<E> add(EE e) {
        list.add(e);
        return this;
    }

    // -------------------------------------------------------------------------------------------------------

    public static <E, R extends List<E>> Collector<E, ?, R> collector(Supplier<R> supplier) {
        // The combiner appends right after left, which keeps encounter order when a parallel
        // stream joins partial lists.
        return Collector.of(supplier, List::add, (left, right) -> {
            left.addAll(right);
            return left;
        });
    }

    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity, int idx) {
        // Each supplier call makes a new presized ArrayList, so partitions never share one.
        return collector(() -> ToList.<E>get(initialCapacity, idx).build());
    }

    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity) {
        return collector(initialCapacity, 0);
    }

    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity, int idx) {
        List<E> list = stream.collect(ToList.collector(initialCapacity, idx));
        // Empty results become the immutable Collections.emptyList(), so callers must not add to
        // them.
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity) {
        return explicitCollect(stream, initialCapacity, 0);
    }

    public static <E> Collector<E, ?, List<E>> collector() {
        return collector(LinkedList::new);
    }

    public static <E> List<E> collect(Stream<E> stream, boolean extra) {
        List<E> list = stream.collect(ToList.collector());
        // When extra is true, an empty result is a fresh mutable LinkedList instead of the
        // immutable empty list.
        return list.isEmpty() ? (extra ? new LinkedList<>() : Collections.emptyList()) : list;
    }

    public static <E> List<E> collect(Stream<E> stream) {
        return collect(stream, false);
    }

    public static <E> List<E> collectArray(Stream<E> stream, int extra) {
        final int size = Math.max(extra, 0);
        List<E> list = stream.collect(ToList.collector());
        if (list.isEmpty())
            return size == 0 ? Collections.emptyList() : new ArrayList<>(size);

        if (size == 0)
            return new ArrayList<>(list);

        // Copies into an ArrayList with room for extra more elements: 3 elements with extra 5 give
        // capacity 8. Negative extra counts as zero.
        List<E> result = new ArrayList<>(size + list.size());
        result.addAll(list);
        return result;
    }

    public static <E> List<E> collectArray(Stream<E> stream) {
        return collectArray(stream, 0);
    }

    /**
     * Keeps the n greatest elements, by comparator, in a min-queue whose head is the smallest one
     * kept. Null elements and those the filter rejects are skipped, and a null filter accepts all.
     * Once n are held, a newcomer replaces the head only if it is strictly greater, so ties keep
     * the earlier element.
     */
    public static <E> List<E> topN(Consumer<Consumer<E>> runnable, int n, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // 小顶堆
        RBBSTPQueue<E> queue = MinPQueue.of((E o1, E o2) -> comparator.apply(o1, o2));
        runnable.accept(e -> {
            if (e == null || filter != null && !filter.test(e))
                return;

            while (queue.size() > n)
                queue.poll();

            if (queue.size() == n) {
                if (comparator.apply(e, queue.peek()) > 0) {
                    queue.poll();
                    queue.offer(e);
                }
            } else {
                queue.offer(e);
            }
        });
        return queue.reverse();
    }

    public static <E> List<E> topN(Supplier<E> supplier, int n, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        return topN(Help.runnable(supplier), n, filter, comparator);
    }

    public static <E> List<E> topN(Collection<E> collection, int n, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        return topN(Help.runnable(collection), n, filter, comparator);
    }

    public static <E> List<E> collect(Collection<Supplier<E>> sources, ExecutorService executor) {
        // Null suppliers are dropped before submission; with none left, the list is empty and the
        // polling loop never runs.
        List<Future<E>> futureList = explicitCollect(sources.stream().filter(Objects::nonNull).map(s -> executor.submit(s::get)), sources.size());
        List<E> result = new ArrayList<>(futureList.size());

        // Polls until all futures are removed, sleeping 1 ms for each unfinished one on every
        // pass, so results follow detected completion order, not source order.
        while (futureList.size() > 0) {
            for (Iterator<Future<E>> iterator = futureList.iterator(); iterator.hasNext(); ) {
                Future<E> future = iterator.next();
                if (future.isDone() || future.isCancelled()) {
                    E e;
                    try {
                        e = future.get();
                        // Only values passing NullHelp.nonEmpty are kept; failed or interrupted
                        // tasks are dropped silently, so the result may be shorter than sources.
                        if (NullHelp.nonEmpty(e))
                            result.add(e);
                    } catch (InterruptedException | ExecutionException ignored) {
                    }
                    iterator.remove();
                } else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    public static <E> List<E> collect(Collection<Supplier<E>> sources) {
        return collect(sources, ForkJoinPool.commonPool());
    }
}
