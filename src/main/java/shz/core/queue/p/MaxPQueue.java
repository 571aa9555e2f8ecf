/*
 * Priority queue that polls the largest element first; among equal elements the earliest offered
 * leaves first, because the base reverses its sequence tie-break.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最大者先出队的优先队列，相等元素先入先出
 */
public final class MaxPQueue<E> extends RBBSTPQueue<E> {

    private MaxPQueue(Comparator<E> comparator) {
        super(comparator, true);
    }

    public static <E> RBBSTPQueue<E> of(Comparator<E> comparator) {
        return new MaxPQueue<>(comparator);
    }
}
