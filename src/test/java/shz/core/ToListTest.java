/*
 * Checks ToList's builder, its stream collectors and collect methods, including which empty
 * results can be modified. It then checks topN selection from a collection, a supplier and a
 * push-style source, and the gathering of values from several suppliers with and without an
 * executor.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ToListTest {

    @Test
    void buildAndCollect() {
        List<Integer> built = ToList.<Integer>get(10, 2).add(1).add(Arrays.asList(2, 3)).build();
        assertEquals(List.of(1, 2, 3), built);

        // The no-argument collector yields a LinkedList.
        assertInstanceOf(LinkedList.class, Stream.of(1, 2).collect(ToList.collector()));
        assertEquals(List.of(1, 2), Stream.of(1, 2).collect(ToList.collector(4)));
        // The parallel stream's partial lists are merged in encounter order.
        assertEquals(List.of(1, 2), Stream.of(1, 2).parallel().collect(ToList.collector(ArrayList::new)));
        assertEquals(List.of(4, 5), ToList.explicitCollect(Stream.of(4, 5), 2));
        // An empty explicitCollect result rejects add.
        assertThrows(UnsupportedOperationException.class, () -> ToList.explicitCollect(Stream.empty(), 2).add(1));

        assertEquals(List.of(7), ToList.collect(Stream.of(7)));
        // Empty results of collect and of collectArray without a size reject add; passing true, or
        // a size to collectArray, gives a list that accepts it, and collectArray builds an
        // ArrayList.
        assertThrows(UnsupportedOperationException.class, () -> ToList.collect(Stream.empty()).add(1));
        ToList.collect(Stream.empty(), true).add(1);
        List<Integer> array = ToList.collectArray(Stream.of(1, 2), 3);
        assertInstanceOf(ArrayList.class, array);
        assertEquals(List.of(1, 2), array);
        ToList.collectArray(Stream.empty(), 3).add(1);
        assertThrows(UnsupportedOperationException.class, () -> ToList.collectArray(Stream.empty()).add(1));
    }

    @Test
    void topNFromRunnableSupplierAndCollection() {
        List<Integer> data = Arrays.asList(5, 1, 9, null, 3, 9, 7, 2, 8);
        // Null entries are skipped, and the result holds the greatest elements by the comparator,
        // greatest first, with the duplicate 9 kept twice.
        assertEquals(List.of(9, 9, 8), ToList.topN(data, 3, null, Integer::compare));
        // The filter runs before selection, so only the even values 8 and 2 qualify.
        assertEquals(List.of(8, 2), ToList.topN(data, 2, e -> e % 2 == 0, Integer::compare));
        // A reversed comparator turns the pick into the three smallest.
        assertEquals(List.of(1, 2, 3), ToList.topN(data, 3, null, (a, b) -> Integer.compare(b, a)));
        assertEquals(List.of(), ToList.topN(new ArrayList<Integer>(), 3, null, Integer::compare));

        Iterator<Integer> it = Arrays.asList(4, 6, 5).iterator();
        Supplier<Integer> supplier = () -> it.hasNext() ? it.next() : null;
        // The supplier ends the input by returning null; asking for 10 of 3 returns all three,
        // ordered.
        assertEquals(List.of(6, 5, 4), ToList.topN(supplier, 10, null, Integer::compare));

        // The source pushes each element into the consumer it is handed.
        Consumer<Consumer<String>> runnable = c -> Stream.of("bb", "a", "cc", "dd").forEach(c);
        // equal elements keep the order in which they came
        assertEquals(List.of("bb", "cc"), ToList.topN(runnable, 2, null, (a, b) -> a.length() - b.length()));
    }

    @Test
    void collectFromParallelSources() {
        List<Supplier<String>> sources = Arrays.asList(() -> "a", () -> null, null, () -> "", () -> "b");
        // Null suppliers, null results and empty strings are dropped; the order is not fixed, so
        // the result is sorted before comparing.
        assertEquals(List.of("a", "b"), ToList.collect(sources).stream().sorted().toList());

        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            List<Supplier<Integer>> failing = List.of(() -> 1, () -> {
                throw new IllegalStateException();
            });
            // A supplier that throws is left out and the others' results are kept.
            assertEquals(List.of(1), ToList.collect(failing, executor));
        } finally {
            // shutdownNow in finally stops the pool's threads even when the assertion fails.
            executor.shutdownNow();
        }
    }
}
