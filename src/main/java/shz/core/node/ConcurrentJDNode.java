/*
 * Doubly linked node holding a long value, whose value and links can be changed by
 * compare-and-swap through field offsets resolved once when the class loads. addNext and addPrev
 * retry a CAS on this node's own link until it points to the new node. After that, they point the
 * old neighbour back at the new node with a plain volatile write. poll unlinks this node with a
 * single CAS attempt on one neighbour. The varargs helpers chain single inserts so the values lie
 * in array order moving outward from this node.
 */
package shz.core.node;

import shz.core.UnsafeHelp;

/**
 * 并发JD节点，对外仅提供线程安全的val与引用操作
 *
 */
public class ConcurrentJDNode implements DNode<ConcurrentJDNode> {

    /**
     * 值，可通过CAS更新
     */
    public volatile long val;

    /**
     * 后继节点
     */
    protected volatile ConcurrentJDNode next;

    /**
     * 前驱节点
     */
    protected volatile ConcurrentJDNode prev;

    protected ConcurrentJDNode(long val) {
        this.val = val;
    }

    public static ConcurrentJDNode of(long e) {
        return new ConcurrentJDNode(e);
    }

    public static ConcurrentJDNode of() {
        return of(0L);
    }

    private static final long valOffset;

    private static final long nextOffset;

    private static final long prevOffset;

    static {
        // Offsets are looked up by field name, so renaming val, next or prev makes class
        // initialization fail with an Error instead of a checked exception.
        try {
            Class<?> k = ConcurrentJDNode.class;
            valOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("val"));
            nextOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("next"));
            prevOffset = UnsafeHelp.getUnsafe().objectFieldOffset(k.getDeclaredField("prev"));
        } catch (Exception ex) {
            throw new Error(ex);
        }
    }

    /**
     * Succeeds only if val still equals expect; otherwise val is unchanged and false is returned,
     * so callers loop and re-read val.
     */
    public boolean casVal(long expect, long val) {
        return UnsafeHelp.getUnsafe().compareAndSwapLong(this, valOffset, expect, val);
    }

    /**
     * The comparison is by reference identity, not equals, so expect must be the exact node last
     * read from next.
     */
    public boolean casNext(ConcurrentJDNode expect, ConcurrentJDNode next) {
        return UnsafeHelp.getUnsafe().compareAndSwapObject(this, nextOffset, expect, next);
    }

    public boolean casPrev(ConcurrentJDNode expect, ConcurrentJDNode prev) {
        return UnsafeHelp.getUnsafe().compareAndSwapObject(this, prevOffset, expect, prev);
    }

    @Override
    public final ConcurrentJDNode next() {
        return next;
    }

    @Override
    public final void next(ConcurrentJDNode node) {
        this.next = node;
    }

    @Override
    public final ConcurrentJDNode prev() {
        return prev;
    }

    @Override
    public final void prev(ConcurrentJDNode node) {
        this.prev = node;
    }

    @Override
    public final ConcurrentJDNode addNext(ConcurrentJDNode node) {
        ConcurrentJDNode next;
        // node's links are rewritten on every attempt because the successor read before a failed
        // CAS may be stale; node must not yet be reachable by other threads.
        do {
            next = this.next;
            node.prev = this;
            node.next = next;
        } while (!casNext(next, node));

        // The old successor's back link is set after the CAS, so for a moment next.prev still
        // points at this node.
        if (next != null) {
            next.prev = node;
        }

        return node;
    }

    @Override
    public final ConcurrentJDNode addPrev(ConcurrentJDNode node) {
        ConcurrentJDNode prev;
        // Mirror of addNext: the CAS swings this node's prev, then the old predecessor's forward
        // link is set afterwards.
        do {
            prev = this.prev;
            node.prev = prev;
            node.next = this;
        } while (!casPrev(prev, node));

        if (prev != null) {
            prev.next = node;
        }

        return node;
    }

    @Override
    public final void poll() {
        // Neighbours are read once; a lone node is left as is, and this node's own prev and next
        // fields are never cleared here.
        ConcurrentJDNode prev = this.prev, next = this.next;
        if (prev != null) {
            if (prev.casNext(this, next)  // 仅尝试一次CAS，失败则不再重试
                    && next != null) {
                next.prev = prev;
            }
        } else if (next != null) {
            // This node is the front here, so only the successor's back link is cleared, and only
            // if it still points at this node.
            next.casPrev(this, null);
        }
    }

    public final ConcurrentJDNode addNext(long e) {
        return addNext(of(e));
    }

    /**
     * Example: A.addNext(1, 2) gives A -> 1 -> 2 and returns the node holding 2; an empty array
     * returns this.
     */
    public final ConcurrentJDNode addNext(long... es) {
        ConcurrentJDNode next = this;
        for (long e : es) {
            next = next.addNext(e);
        }

        return next;
    }

    public final ConcurrentJDNode addPrev(long e) {
        return addPrev(of(e));
    }

    /**
     * Example: A.addPrev(1, 2) gives 2 -> 1 -> A and returns the node holding 2; an empty array
     * returns this.
     */
    public final ConcurrentJDNode addPrev(long... es) {
        ConcurrentJDNode prev = this;
        for (long e : es) {
            prev = prev.addPrev(e);
        }

        return prev;
    }
}
