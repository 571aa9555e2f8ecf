/*
 * Builds maps in several ways. A fluent builder presizes a HashMap or LinkedHashMap with load
 * factor 1. Stream collectors have a merge step in which a null new value leaves the old one in
 * place. Nested groupingBy helpers keep one element or mapped value per key path, and per-key
 * top-n, top-one and merge reductions are fed by a push-style consumer. The reduce capacity
 * formula serves the builder and decides in collect whether a map gathered without presizing is
 * copied into a larger one.
 */
package shz.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.core.model.Counter;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

public final class ToMap<K, V> {
    /**
     * build hands out this reference, so later put calls still change a map that was already
     * returned.
     */
    private final Map<K, V> map;
    /**
     * Upper bound of the power-of-two rounding in reduce, the largest power of two an int holds.
     */
    private static final int MAX = 1 << 30;

    /**
     * Load factor 1 makes the resize threshold equal the table size, so the capacity from reduce
     * alone decides how many entries fit before a resize.
     */
    private ToMap(int initialCapacity, int idx, boolean ordered) {
        if (initialCapacity <= 0)
            this.map = ordered ? new LinkedHashMap<>() : new HashMap<>();
        else
            this.map = ordered ? new LinkedHashMap<>(reduce(initialCapacity, idx), 1f /*禁止扩容*/) : new HashMap<>(reduce(initialCapacity, idx), 1f /*禁止扩容*/);
    }

    /**
     * Turns an expected entry count into an initial capacity. With idx <= 0 or cap 1 it is
     * ceil(cap / 0.75), so 10 gives 14. Otherwise cap is rounded up to a power of two (at most
     * MAX), halved idx times but not below 1, then divided by 0.75: cap 10, idx 1 gives 16, then
     * 8, then ceil(10.67) = 11.
     */
    static int reduce(int cap, int idx) {
        if (idx <= 0 || cap == 1)
            return (int) Math.ceil(cap / .75f);

        int n = cap - 1;

        // Spreads the highest set bit of cap - 1 into every lower bit; adding 1 then gives the
        // next power of two at or above cap (9 becomes 15, then 16).
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        n = (n >= MAX) ? MAX : n + 1;

        while (idx-- > 0 && n >= 2) n >>>= 1;
        return (int) Math.ceil(n / .75f);
    }

    // -------------------------------------------------------------------------------------------------------

    public static <K, V> ToMap<K, V> get(int initialCapacity, int idx, boolean ordered) {
        return new ToMap<>(initialCapacity, idx, ordered);
    }

    public static <K, V> ToMap<K, V> get(int initialCapacity, int idx) {
        return new ToMap<>(initialCapacity, idx, false);
    }

    public static <K, V> ToMap<K, V> get(int initialCapacity) {
        return new ToMap<>(initialCapacity, 0, false);
    }

    public static <K, V> ToMap<K, V> get() {
        return new ToMap<>(0, 0, false);
    }

    public <T> T build() {
        // Unchecked cast to the caller's target type; a wrong type fails only where the result is
        // used.
        return (T) this.map;
    }

    public ToMap<K, V> put(Map<? extends K, ? extends V> m) {
        map.putAll(m);
        return this;
    }

    public <KK extends K, VV extends V> ToMap<K, V> put(KK k, VV v) {
        map.put(k, v);
        return this;
    }

    // -------------------------------------------------------------------------------------------------------

    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper,
                                                                             Function<? super E, ? extends V> valueMapper,
                                                                             BinaryOperator<V> mergeFunction,
                                                                             Supplier<M> mapSupplier) {
        // Each element is mapped to a key and a value and folded in through merge; the combiner
        // folds m2 into m1 by the same rule, so partial maps join just as single elements do.
        return Collector.of(mapSupplier,
                (map, element) -> merge(keyMapper.apply(element), valueMapper.apply(element), map, mergeFunction),
                (m1, m2) -> {
                    for (Map.Entry<K, V> e : m2.entrySet())
                        merge(e.getKey(), e.getValue(), m1, mergeFunction);
                    return m1;
                });
    }

    /**
     * Calls mergeFunction only when the key already maps to a non-null value. An absent key, or
     * one mapped to null, is simply overwritten, so mergeFunction never sees a null old value.
     */
    private static <K, V, M extends Map<K, V>> void merge(K key, V value, M map, BinaryOperator<V> mergeFunction) {
        V oldValue;
        if ((oldValue = map.get(key)) == null) {
            map.put(key, value);
            return;
        }
        map.put(key, mergeFunction.apply(oldValue, value));
    }

    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper,
                                                                             Function<? super E, ? extends V> valueMapper,
                                                                             Supplier<M> mapSupplier) {
        // Default merge: the newer value wins unless it is null. E.g. a→1 then a→null keeps 1,
        // while a→null then a→2 stores 2, because a null old value bypasses this function.
        return collector(keyMapper, valueMapper, (oldValue, newValue) -> newValue == null ? oldValue : newValue, mapSupplier);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initialCapacity, int idx, boolean ordered) {
        // Each supplier call builds a fresh presized map through get, so parallel partitions never
        // share one.
        return collector(keyMapper, valueMapper, () -> ToMap.<K, V>get(initialCapacity, idx, ordered).build());
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initialCapacity, int idx) {
        return collector(keyMapper, valueMapper, initialCapacity, idx, false);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initialCapacity) {
        return collector(keyMapper, valueMapper, initialCapacity, 0, false);
    }

    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                                      Function<? super E, ? extends V> valueMapper,
                                                      int initialCapacity, int idx, boolean ordered) {
        Map<K, V> map = stream.collect(ToMap.collector(keyMapper, valueMapper, initialCapacity, idx, ordered));
        // Empty results become the immutable Collections.emptyMap(), so callers must not put into
        // them.
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                                      Function<? super E, ? extends V> valueMapper,
                                                      int initialCapacity) {
        return explicitCollect(stream, keyMapper, valueMapper, initialCapacity, 0, false);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 boolean ordered) {
        // LinkedHashMap keeps the order in which keys were first inserted; putting an existing key
        // again does not move it.
        return collector(keyMapper, valueMapper, ordered ? LinkedHashMap::new : HashMap::new);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper) {
        return collector(keyMapper, valueMapper, false);
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper,
                                              boolean ordered, int extra) {
        // Negative extra counts as zero. The map is first collected without presizing and is
        // copied only when extra room is asked for and the estimate grows.
        final int size = Math.max(extra, 0);
        Map<K, V> map = stream.collect(ToMap.collector(keyMapper, valueMapper, ordered));
        if (map.isEmpty())
            return size == 0 ? Collections.emptyMap() : ToMap.<K, V>get(size, 0, ordered).build();

        if (size == 0)
            return map;

        // Compares ceil(size / 0.75) with reduce(size + extra, 1). With 10 entries and extra 2: 14
        // against 12 → 16 → 8 → 11, so the collected map is returned. With extra 20: 14 against 30
        // → 32 → 16 → 22, so the entries are copied into a map sized ceil(30 / 0.75) = 40.
        int oldCap = reduce(map.size(), 0);
        int newCap = reduce(size + map.size(), 1);
        if (oldCap >= newCap)
            return map;

        newCap = reduce(size + map.size(), 0);
        Map<K, V> result = ordered ? new LinkedHashMap<>(newCap, 1f /*禁止扩容*/) : new HashMap<>(newCap, 1f /*禁止扩容*/);
        result.putAll(map);
        return result;
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper, boolean ordered) {
        return collect(stream, keyMapper, valueMapper, ordered, 0);
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper, int extra) {
        return collect(stream, keyMapper, valueMapper, false, extra);
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream, Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper) {
        return collect(stream, keyMapper, valueMapper, false, 0);
    }

    @SafeVarargs
    public static <E, M extends Map<?, ?>> M unique(List<E> list, Function<E, ?>... classifiers) {
        if (list == null || list.isEmpty())
            return (M) Collections.emptyMap();

        // Nests one groupingBy per classifier, built from the last one inward, so the first
        // classifier gives the outermost key; with f and g the result is Map<f-key, Map<g-key,
        // E>>. Each innermost group keeps the last element met, because reducing(null, (a, b) ->
        // b) returns its right operand each time. groupingBy throws NullPointerException for a
        // null classifier key.
        Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.reducing(null, (a, b) -> b));
        for (int i = classifiers.length - 2; i >= 0; i--) {
            collector = Collectors.groupingBy(classifiers[i], collector);
        }
        return (M) list.stream().collect(collector);
    }

    @SafeVarargs
    public static <E, M extends Map<?, ?>> M uniqueMapper(List<E> list, Function<E, ?> lastMapper, Function<E, ?>... classifiers) {
        if (list == null || list.isEmpty())
            return (M) Collections.emptyMap();

        // Same nesting as unique, but each leaf holds lastMapper applied to the last element of
        // its innermost group.
        Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.mapping(lastMapper, Collectors.reducing(null, (a, b) -> b)));
        for (int i = classifiers.length - 2; i >= 0; i--) {
            collector = Collectors.groupingBy(classifiers[i], collector);
        }
        return (M) list.stream().collect(collector);
    }

    /**
     * k分组top
     *
     * @param runnable   接收器
     * @param group      分组
     * @param filter     过滤器
     * @param comparator 比较器
     */
    public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> runnable, Function<E, Counter<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // One min-queue per group key, created on first use; the head is the smallest element kept
        // for that key.
        Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
        runnable.accept(e -> {
            if (e == null || filter != null && !filter.test(e))
                return;

            // counter.t is the group key and counter.n the number of elements to keep for it, and
            // both are read again from every element.
            Counter<K> counter = group.apply(e);
            RBBSTPQueue<E> queue = queues.computeIfAbsent(counter.t, k -> MinPQueue.of((E o1, E o2) -> comparator.apply(o1, o2)));
            // The limit can differ between elements of one key, so a smaller n from a later
            // element first drains the queue down to that size.
            while (queue.size() > counter.n)
                queue.poll();

            // When the queue is full, the newcomer replaces the smallest kept element only if it
            // is strictly greater, so ties keep the earlier one.
            if (queue.size() == counter.n) {
                if (comparator.apply(e, queue.peek()) > 0) {
                    queue.poll();
                    queue.offer(e);
                }
            } else {
                queue.offer(e);
            }
        });
        // Each group's kept elements are listed through reverse(); a key appears only if at least
        // one of its elements passed the filter.
        return explicitCollect(queues.keySet().stream(), Function.identity(), k -> queues.get(k).reverse(), queues.size());
    }

    public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, Counter<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Help.runnable adapts the supplier into the push-style source that the main overload
        // takes.
        return topN(Help.runnable(supplier), group, filter, comparator);
    }

    public static <E, K> Map<K, List<E>> topN(Collection<E> collection, Function<E, Counter<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        return topN(Help.runnable(collection), group, filter, comparator);
    }

    /**
     * k分组的top1
     *
     * @param runnable   接收器
     * @param group      分组id
     * @param filter     过滤器
     * @param comparator 比较器
     */
    public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Works like top-n with a fixed limit of one per key: each queue holds at most the
        // greatest element seen so far for its key.
        Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
        runnable.accept(e -> {
            if (e == null || filter != null && !filter.test(e))
                return;

            K key = group.apply(e);
            RBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> MinPQueue.of((E o1, E o2) -> comparator.apply(o1, o2)));
            while (queue.size() > 1)
                queue.poll();

            if (queue.size() == 1) {
                if (comparator.apply(e, queue.peek()) > 0) {
                    queue.poll();
                    queue.offer(e);
                }
            } else {
                queue.offer(e);
            }
        });
        // poll takes out the single element left in each queue as that key's value.
        return explicitCollect(queues.keySet().stream(), Function.identity(), k -> queues.get(k).poll(), queues.size());
    }

    public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        return topOne(Help.runnable(supplier), group, filter, comparator);
    }

    public static <E, K> Map<K, E> topOne(Collection<E> collection, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        return topOne(Help.runnable(collection), group, filter, comparator);
    }

    /**
     * k分组的merge
     *
     * @param runnable 接收器
     * @param group    分组k
     * @param filter   过滤器
     * @param merger   合并器
     * @param mapper   决策器
     */
    public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<Counter<E>, E> mapper) {
        // Per key, a Counter whose t holds the running merged value and whose n is incremented for
        // every further element with that key.
        Map<K, Counter<E>> counters = new HashMap<>();
        runnable.accept(e -> {
            if (e == null || filter != null && !filter.test(e))
                return;

            K key = group.apply(e);
            if (counters.containsKey(key)) {
                Counter<E> counter = counters.get(key);
                ++counter.n;
                // merger folds left: a1, a2 and a3 under one key give merger(merger(a1, a2), a3),
                // with n raised twice.
                counter.t = merger.apply(counter.t, e);
            } else {
                counters.put(key, Counter.of(e));
            }
        });
        return explicitCollect(counters.keySet().stream(), Function.identity(), key -> {
            Counter<E> counter = counters.get(key);
            // Keys whose counter.n is still 1 keep their element as it is; the others go through
            // mapper, which sees both the merged value and the count.
            return counter.n == 1 ? counter.t : mapper.apply(counter);
        }, counters.size());
    }

    public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<Counter<E>, E> mapper) {
        return merge(Help.runnable(supplier), group, filter, merger, mapper);
    }

    public static <E, K> Map<K, E> merge(Collection<E> collection, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<Counter<E>, E> mapper) {
        return merge(Help.runnable(collection), group, filter, merger, mapper);
    }
}
