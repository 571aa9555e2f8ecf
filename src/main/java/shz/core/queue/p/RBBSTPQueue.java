/*
 * Priority queue over a TreeSet of nodes that pair each element with an insertion number. Elements
 * that compare equal are all kept and ordered by arrival. poll, peek and the list views all read
 * the set's first-to-last order.
 */
package shz.core.queue.p;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * 基于红黑树的优先队列，允许重复元素
 * 比较相等的元素中，先入队的优先级更高
 *
 * @param <E> 元素类型
 */
public class RBBSTPQueue<E> {

    private static final class Node<E> {
        final E e;
        final long seq;

        Node(E e, long seq) {
            this.e = e;
            this.seq = seq;
        }
    }

    /**
     * 按出队顺序排列
     */
    private final TreeSet<Node<E>> tree;

    /**
     * Counts up by one per offer, so no two nodes compare equal and duplicates survive in the set.
     */
    private long seq;

    /**
     * @param max true时最大者先出队，否则最小者先出队
     */
    protected RBBSTPQueue(Comparator<E> comparator, boolean max) {
        Comparator<Node<E>> min = (a, b) -> {
            int cmp = comparator.compare(a.e, b.e);
            // Ties go to the larger sequence number, so in min order the later of two equal
            // elements comes first, and reversing for max puts the earlier first. For example,
            // with x offered before an equal y, min polls y first and max polls x first.
            return cmp != 0 ? cmp : Long.compare(b.seq, a.seq);
        };
        tree = new TreeSet<>(max ? min.reversed() : min);
    }

    public final void offer(E e) {
        tree.add(new Node<>(e, seq++));
    }

    public final E poll() {
        Node<E> node = tree.pollFirst();
        return node == null ? null : node.e;
    }

    public final E peek() {
        return tree.isEmpty() ? null : tree.first().e;
    }

    public final int size() {
        return tree.size();
    }

    /**
     * @return 按出队顺序的全部元素
     */
    public final List<E> toList() {
        return toList(tree.size());
    }

    /**
     * @return 按出队顺序的前k个元素
     */
    public final List<E> toList(int k) {
        // A negative k gives an empty list, and a k above the size returns every element.
        List<E> list = new ArrayList<>(Math.min(Math.max(k, 0), tree.size()));
        for (Iterator<Node<E>> it = tree.iterator(); it.hasNext() && list.size() < k; ) list.add(it.next().e);
        return list;
    }

    /**
     * @return 按出队逆序的全部元素
     */
    public final List<E> reverse() {
        return reverse(tree.size());
    }

    /**
     * @return 按出队顺序的前k个元素的逆序
     */
    public final List<E> reverse(int k) {
        List<E> list = toList(k);
        Collections.reverse(list);
        return list;
    }
}
