/*
 * Base for singly linked queues: it holds head, tail and size, iterates from head to the end, and
 * leaves reading a value out of a node to get.
 */
package shz.core.queue;

import java.util.Iterator;

import shz.core.node.SNode;

/**
 * 链式队列
 *
 * @param <T> 节点类型
 * @param <E> 值类型
 */
public abstract class LinkedQueue<T extends SNode<T>, E> implements Iterable<E> {

    protected T tail, head;

    protected int size;

    protected LinkedQueue() {}

    protected abstract E get(T node);

    final class LinkedQueueIterator implements Iterator<E> {
        /**
         * Starts from head as it is when iterator() is called and follows next links until null.
         */
        private T current = head;
        
        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public E next() {
            E val = get(current);
            current = current.next();
            return val;
        }
    }

    @Override
    public final Iterator<E> iterator() {
        return new LinkedQueueIterator();
    }

    public final int size(){
        return size;
    }

    public final boolean isEmpty(){
        // Emptiness is judged from head, not from size.
        return head == null;
    }
}
