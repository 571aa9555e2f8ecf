/*
 * Tests the linked node types. ConcurrentJDNode links both ways, ConcurrentJSNode and
 * ConcurrentLSNode link one way holding long and generic values, and LSNode links nodes it is
 * given. Each test builds a chain with addPrev and addNext, walks it, searches it, removes with
 * poll and checks what remains. A walk whose callback returns a boolean stops at the first node
 * for which it returns true.
 */
package shz.core.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeTest {

    /**
     * Collects each node's value in the order forEach visits them from the head.
     */
    static <T extends SNode<T>> List<Object> vals(T head, java.util.function.Function<T, Object> val) {
        List<Object> list = new ArrayList<>();
        head.forEach((T n) -> {
            list.add(val.apply(n));
        });
        return list;
    }

    @Test
    void doublyLinkedNodes() {
        ConcurrentJDNode one = ConcurrentJDNode.of(1);
        // Adding two values returns the last one added, the node holding 3, giving the chain 1, 2,
        // 3.
        ConcurrentJDNode three = one.addNext(2L, 3L);
        ConcurrentJDNode zero = one.addPrev(0L);
        List<Long> forward = new ArrayList<>(), backward = new ArrayList<>();
        zero.forEachNext((ConcurrentJDNode n) -> {
            forward.add(n.val);
        });
        three.forEachPrev((ConcurrentJDNode n) -> {
            backward.add(n.val);
        });
        assertEquals(List.of(0L, 1L, 2L, 3L), forward);
        assertEquals(List.of(3L, 2L, 1L, 0L), backward);

        ConcurrentJDNode two = zero.findNext(n -> n.val == 2);
        assertSame(one, three.findPrev(n -> n.val == 1));
        assertNull(zero.findNext(n -> n.val == 9));
        // Polling the middle node unlinks it, so 1 and 3 now point at each other in both
        // directions.
        two.poll();
        assertSame(three, one.next());
        assertSame(one, three.prev());
        List<Long> stopped = new ArrayList<>();
        zero.forEachNext(n -> {
            stopped.add(n.val);
            return n.val == 1;
        });
        assertEquals(List.of(0L, 1L), stopped);
        // casVal sets 10 only while the value is 1, so the second call, still expecting 1, fails
        // and leaves 10.
        assertTrue(one.casVal(1, 10));
        assertFalse(one.casVal(1, 11));
        assertEquals(10, one.val);
    }

    @Test
    void singlyLinkedNodes() {
        ConcurrentJSNode js = ConcurrentJSNode.of(1);
        js.addNext(2L);
        // addPrev returns the same node, which now reads 0 first, so walking from it gives 0, 1,
        // 2.
        assertSame(js, js.addPrev(0L));
        assertEquals(List.of(0L, 1L, 2L), vals(js, n -> n.val));
        // poll drops the head value, and the same node then starts at 1.
        js.poll();
        assertEquals(List.of(1L, 2L), vals(js, n -> n.val));
        assertEquals(2L, js.find(n -> n.val > 1).val);
        js.poll();
        js.poll();
        assertEquals(0L, js.val);

        ConcurrentLSNode<String> ls = ConcurrentLSNode.of("c");
        ls.addPrev("a", "b");
        ls.addNext("d", "e").addNext("f");
        assertEquals(List.of("b", "d", "e", "f", "a", "c"), vals(ls, n -> n.val));
        List<String> stopped = new ArrayList<>();
        ls.forEach(n -> {
            stopped.add(n.val);
            return n.val.equals("e");
        });
        assertEquals(List.of("b", "d", "e"), stopped);
        // poll drops the first value b, and the node now reads d.
        ls.poll();
        assertEquals("d", ls.val);
        assertTrue(ls.casVal("d", "D"));
        assertFalse(ls.casVal("d", "x"));

        LSNode<String> node = LSNode.of("x");
        node.addPrev(LSNode.of("w"));
        node.addNext(LSNode.of("v"));
        // LSNode links the nodes passed in; after adding w before and v after, a walk from x reads
        // w, v, x.
        assertEquals(List.of("w", "v", "x"), vals(node, n -> n.val));
        node.poll();
        node.poll();
        assertEquals("x", node.val);
        // Polling the only remaining value leaves val null.
        node.poll();
        assertNull(node.val);
    }
}
