/*
 * Tests two queues. LLinkedQueue is a linked FIFO with head and tail peeks. IArrayQueue is an int
 * ring buffer whose capacity grows as items are offered and shrinks as they are polled. The list
 * helper turns each queue's head-to-tail iteration into a list for comparison.
 */
package shz.core.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class QueueTest {

    static <E> List<E> list(Iterable<E> it) {
        List<E> list = new ArrayList<>();
        it.forEach(list::add);
        return list;
    }

    static List<Integer> range(int from, int to) {
        // This range is half-open, so range(0, 20) is 0..19.
        return IntStream.range(from, to).boxed().collect(Collectors.toList());
    }

    @Test
    void linkedQueue() {
        LLinkedQueue<Integer> queue = LLinkedQueue.of();
        assertTrue(queue.isEmpty());
        for (int i = 0; i < 20; i++) queue.offer(i);
        assertEquals(20, queue.size());
        assertEquals(0, queue.head());
        assertEquals(19, queue.tail());
        assertEquals(range(0, 20), list(queue));
        for (int i = 0; i < 19; i++) assertEquals(i, queue.poll());
        assertEquals(19, queue.head());
        assertEquals(19, queue.tail());
        // Polling the last item empties the queue, and an offer afterwards works from empty.
        assertEquals(19, queue.poll());
        assertTrue(queue.isEmpty());
        queue.offer(7);
        assertEquals(List.of(7), list(queue));
    }

    @Test
    void intArrayQueueGrowsShrinksAndWraps() {
        IArrayQueue queue = IArrayQueue.of(2);
        for (int i = 0; i < 100; i++) queue.offer(i);
        assertEquals(100, queue.size());
        // From an initial 2, capacity must grow past 100 to hold 100 items; after 95 polls it must
        // shrink below 20 with five left.
        assertTrue(queue.capacity > 100);
        assertEquals(range(0, 100), list(queue));
        for (int i = 0; i < 95; i++) assertEquals(i, queue.poll());
        assertTrue(queue.capacity < 20, "capacity " + queue.capacity);
        assertEquals(range(95, 100), list(queue));
        queue.removeTail();
        assertEquals(range(95, 99), list(queue));
        assertEquals(95, queue.head());

        IArrayQueue ring = IArrayQueue.of(4);
        for (int i = 1; i <= 4; i++) ring.offer(i);
        ring.poll();
        ring.poll();
        // At capacity 4, two polls then two offers leave the queue full with its contents wrapped
        // around; offering 7 forces growth and the order must survive it.
        ring.offer(5);
        ring.offer(6);
        assertEquals(List.of(3, 4, 5, 6), list(ring));
        ring.offer(7);
        assertEquals(List.of(3, 4, 5, 6, 7), list(ring));
        // removeTail drops 7, while poll still takes from the head, 3.
        ring.removeTail();
        assertEquals(3, ring.poll());
        assertEquals(List.of(4, 5, 6), list(ring));
    }
}
