/*
 * Priority queue that polls the smallest element first; among equal elements the most recently
 * offered leaves first, through the base's sequence tie-break.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最小者先出队的优先队列，相等元素后入先出
 */
public final class MinPQueue<E> extends RBBSTPQueue<E> {

    private MinPQueue(Comparator<E> comparator) {
        super(comparator, false);
    }

    public static <E> RBBSTPQueue<E> of(Comparator<E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
