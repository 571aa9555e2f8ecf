/*
 * Singly linked node with a generic value, whose value and successor can be swapped by CAS on
 * references. Inserting after this node retries a CAS on next. Inserting before it appends the new
 * node after this one and exchanges the two values, so this node stays at the front. poll copies
 * the successor's value into this node and unlinks the successor, or clears the value to null when
 * there is no successor.
 */
package shz.core.node;

import shz.core.UnsafeHelp;

/**
 * 并发LS节点，对外仅提供线程安全的val与引用操作
 *
 * @param <E> 值类型
 */
public class ConcurrentLSNode<E> implements SNode<ConcurrentLSNode<E>> {

    /**
     * 值，可通过CAS更新
     */
    public volatile E val;

    /**
     * 后继节点
     */
    protected volatile ConcurrentLSNode<E> next;

    protected ConcurrentLSNode(E val) {
        this.val = val;
    }

    public static <E> ConcurrentLSNode<E> of(E e) {
        return new ConcurrentLSNode<>(e);
    }

    public static <E> ConcurrentLSNode<E> of() {
        // The empty node holds null, the same value poll leaves when there is no successor.
        return of(null);
    }

    private static final long valOffset;

    private static final long nextOffset;

    static {
        try {
            Class<?> k = ConcurrentLSNode.class;
            valOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("val"));
            nextOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("next"));
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    public final boolean casVal(E expect, E val) {
        // compareAndSwapObject compares references, not equals, so expect must be the exact object
        // last read from val.
        return UnsafeHelp.getUnsafe().compareAndSwapObject(this, valOffset, expect, val);
    }

    public final boolean casNext(ConcurrentLSNode<E> expect, ConcurrentLSNode<E> next) {
        return UnsafeHelp.getUnsafe().compareAndSwapObject(this, nextOffset, expect, next);
    }

    @Override
    public final ConcurrentLSNode<E> next() {
        return next;
    }

    @Override
    public final void next(ConcurrentLSNode<E> node) {
        this.next = node;
    }

    @Override
    public final ConcurrentLSNode<E> addNext(ConcurrentLSNode<E> node) {
        ConcurrentLSNode<E> next;
        do
        {
            next = this.next;
            // Reset each attempt because this.next may change between tries; node must not be
            // reachable by other threads yet.
            node.next = next;
        }
        while(!casNext(next, node));
        return node;
    }

    @Override
    public final ConcurrentLSNode<E> addPrev(ConcurrentLSNode<E> node) {
        // Example: this holds "a" and node holds "b". After addNext the list is this -> node; the
        // swap puts "b" into this, then "a" goes into node, giving "b" -> "a", and this is
        // returned.
        ConcurrentLSNode<E> clsNode = addNext(node);
        E val;
        do
        {
            val = this.val;
        }
        while(!casVal(val, clsNode.val));
        clsNode.val = val;
        return this;
    }

    @Override
    public final void poll() {
        // The successor is read once; if the CAS fails because another thread changed next, this
        // call leaves the value as it is.
        ConcurrentLSNode<E> next = this.next;
        if(next == null)
        {
            // No successor: null marks the emptied node.
            val = null;
        }else{
            // cas next
            if(casNext(next, next.next))
            {
                // only the thread whose CAS succeeded copies the value
                val = next.val;
            }
        }
    }

    public final ConcurrentLSNode<E> addNext(E e) {
        return addNext(of(e));
    }

    @SafeVarargs
    public final ConcurrentLSNode<E> addNext(E... es) {
        ConcurrentLSNode<E> next = this;
        for (E e : es) {
            next = next.addNext(e);
        }

        return next;
    }

    public final ConcurrentLSNode<E> addPrev(E e) {
        return addPrev(of(e));
    }

    /**
     * Example: with this holding "x", addPrev("y", "z") leaves "z" -> "y" -> "x", with "z" in this
     * node.
     */
    @SafeVarargs
    public final ConcurrentLSNode<E> addPrev(E... es) {

        for (E e : es) {
            addPrev(e);
        }

        return this;
    }
}
