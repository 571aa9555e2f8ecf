/*
 * Singly linked node with a long value whose value and successor can be swapped by CAS. Inserting
 * after this node uses a CAS retry loop on next. Inserting before it links a new node after this
 * one and then exchanges values. That way this node keeps its place at the front, and its old
 * value moves into the new successor. poll does the reverse: it pulls the successor's value into
 * this node and unlinks the successor, or zeroes the value when there is no successor.
 */
package shz.core.node;

import shz.core.UnsafeHelp;

/**
 * 并发JS节点，对外仅提供线程安全的val与引用操作
 *
 */
public class ConcurrentJSNode implements SNode<ConcurrentJSNode> {

    /**
     * 值，可通过CAS更新
     */
    public volatile long val;

    /**
     * 后继节点
     */
    protected volatile ConcurrentJSNode next;

    protected ConcurrentJSNode(long val) {
        this.val = val;
    }

    public static ConcurrentJSNode of(long e) {
        return new ConcurrentJSNode(e);
    }

    public static ConcurrentJSNode of() {
        return of(0L);
    }

    private static final long valOffset;

    private static final long nextOffset;

    static {
        try {
            Class<?> k = ConcurrentJSNode.class;
            valOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("val"));
            nextOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("next"));
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    public final boolean casVal(long expect, long val) {
        return UnsafeHelp.getUnsafe().compareAndSwapLong(this, valOffset, expect, val);
    }

    public final boolean casNext(ConcurrentJSNode expect, ConcurrentJSNode next) {
        return UnsafeHelp.getUnsafe().compareAndSwapObject(this, nextOffset, expect, next);
    }

    @Override
    public final ConcurrentJSNode next() {
        return next;
    }

    @Override
    public final void next(ConcurrentJSNode node) {
        this.next = node;
    }

    @Override
    public final ConcurrentJSNode addNext(ConcurrentJSNode node) {
        ConcurrentJSNode next;
        // node.next is reset on each try because this.next may have changed since the last read;
        // node must not be shared yet.
        do
        {
            next = this.next;
            node.next = next;
        }
        while(!casNext(next, node));
        return node;
    }

    @Override
    public final ConcurrentJSNode addPrev(ConcurrentJSNode node) {
        // Example: this holds 5 and node holds 3. After addNext the list is this -> node; the loop
        // puts 3 into this, and then 5 is written into node, so the values read 3 -> 5 and this is
        // returned.
        ConcurrentJSNode cjsNode = addNext(node);
        long val;
        do
        {
            val = this.val;
        }
        while(!casVal(val, cjsNode.val));
        cjsNode.val = val;
        return this;
    }

    @Override
    public final void poll() {
        // The successor is read once; its own next becomes this node's new successor if the CAS
        // wins.
        ConcurrentJSNode next = this.next;
        if(next == null)
        {
            // No successor: zero is the empty value, as the SNode contract for poll states.
            val = 0L;
        }else{
            // cas next
            if(casNext(next, next.next))
            {
                // only the thread whose CAS succeeded copies the value
                val = next.val;
            }
        }
    }

    public final ConcurrentJSNode addNext(long e) {
        return addNext(of(e));
    }

    public final ConcurrentJSNode addNext(long... es) {
        ConcurrentJSNode next = this;
        for (long e : es) {
            next = next.addNext(e);
        }

        return next;
    }

    public final ConcurrentJSNode addPrev(long e) {
        return addPrev(of(e));
    }

    /**
     * Each value is placed at the front, so with this holding 5, addPrev(1, 2) leaves 2 -> 1 -> 5,
     * and this node holds 2.
     */
    public final ConcurrentJSNode addPrev(long... es) {
        for (long e : es) {
            addPrev(e);
        }

        return this;
    }
}
