/*
 * Singly linked node with a public value. Its insert-before and removal move values between nodes
 * instead of relinking predecessors.
 */
package shz.core.node;

/**
 * LS节点，非线程安全
 *
 * @param <E> 值类型
 */
public class LSNode<E> implements SNode<LSNode<E>> {

    /**
     * 值
     */
    public E val;

    /**
     * 后继节点
     */
    protected LSNode<E> next;

    protected LSNode(E val) {
        this.val = val;
    }

    public static <E> LSNode<E> of(E e) {
        return new LSNode<>(e);
    }

    @Override
    public final LSNode<E> next() {
        return next;
    }

    @Override
    public final void next(LSNode<E> node) {
        this.next = node;
    }

    @Override
    public final LSNode<E> addPrev(LSNode<E> node) {
        addNext(node);
        // After addNext, the swap keeps this object in place while its value moves to node: this
        // holding A and node holding B end as this B and node A.
        E val = this.val;
        this.val = node.val;
        node.val = val;
        return this;
    }

    @Override
    public final void poll() {
        // Removing the head's value turns A→B→C into B→C; a node with no successor only has its
        // value cleared.
        if (next == null) {
            val = null;
        } else {
            val = next.val;
            next = next.next;
        }
    }
}
