/*
 * Linked FIFO queue of LSNode values: offer appends at tail, while poll and head read from head.
 */
package shz.core.queue;

import shz.core.node.LSNode;

/**
 * 链式队列
 *
 * @param <E> 值类型
 */
public class LLinkedQueue<E> extends LinkedQueue<LSNode<E>, E> {

    protected LLinkedQueue(){}

    public static <E> LLinkedQueue<E> of(){
        return new LLinkedQueue<>();
    }

    @Override
    protected final E get(LSNode<E> node) {
        return node.val;
    }

    public final void offer(E e) {
        // temp keeps the old tail so it can be linked to the new node; in an empty queue the new
        // node becomes head as well.
        LSNode<E> temp = tail;
        tail = LSNode.of(e);
        if(head == null)
        {
            head = tail;
        }else{
            temp.next(tail);
        }
        size++;
    }

    public final E poll() {
        // head() dereferences head, so polling needs a non-empty queue; when the last node leaves,
        // tail is cleared too.
        E val = head();
        head = head.next();
        if(head == null)
        {
            tail = null;
        }
        size--;
        return val;
    }

    public final E head() {
        return head.val;
    }

    public final E tail() {
        return tail.val;
    }
}
