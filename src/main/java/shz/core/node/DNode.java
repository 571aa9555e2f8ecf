/*
 * Interface for a doubly linked node typed by its own implementation, so links and callbacks
 * return the concrete type. Implementations supply the four link accessors. The default methods
 * build insertion, removal, search and traversal on those accessors, walking from the current node
 * toward either end until a null link. The defaults do no synchronization, and they rely on each
 * pair of neighbours pointing at one another.
 */
package shz.core.node;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 双向链表节点接口
 *
 * @param <T> 节点类型
 */
public interface DNode<T extends DNode<T>> {
    /**
     * @return 后继节点
     */
    T next();

    /**
     * 设置后继节点
     */
    void next(T node);

    /**
     * @return 前驱节点
     */
    T prev();

    /**
     * 设置前驱节点
     */
    void prev(T node);

    /**
     * 添加后继节点
     *
     * @param node 新的后继节点
     * @return 作为参数传入的新的后继节点
     */
    default T addNext(T node) {
        // The cast assumes the implementing class is T itself. node is wired first, while next()
        // still returns the old successor.
        node.prev((T) this);
        node.next(next());
        if (next() != null) {
            next().prev(node);
        }
        // Assigned last: doing it earlier would make next() return node, and the old successor's
        // back link would be set on the wrong node.
        next(node);
        return node;
    }

    /**
     * 添加前驱节点
     *
     * @param node 新的前驱节点
     * @return 作为参数传入的新的前驱节点
     */
    default T addPrev(T node) {
        // Same ordering as addNext, mirrored: prev() must still return the old predecessor until
        // prev(node) runs.
        node.prev(prev());
        node.next((T) this);
        if (prev() != null) {
            prev().next(node);
        }
        prev(node);
        return node;
    }

    /**
     * 出队，从链表中删除其自身
     */
    default void poll() {
        // Neighbours are joined to each other first, then this node's own links are cleared; on a
        // lone node every step does nothing.
        if (prev() != null) {
            prev().next(next());
        }

        if (next() != null) {
            next().prev(prev());
        }

        prev(null);
        next(null);
    }

    /**
     * 按条件查找从当前节点开始到尾结点的第一个满足条件的节点
     *
     * @param predicate 判断条件
     * @return 从当前节点开始到尾结点的满足条件的第一个节点，若没有则返回null
     */
    default T findNext(Predicate<T> predicate) {
        // A null predicate returns null instead of throwing; the current node is tested before any
        // successor.
        if (predicate == null) {
            return null;
        }
        T next = (T) this;

        while (next != null) {
            if (predicate.test(next)) {
                return next;
            }
            next = next.next();
        }
        return null;
    }

    /**
     * 按条件查找从当前节点开始到头结点的第一个满足条件的节点
     *
     * @param predicate 判断条件
     * @return 从当前节点开始到头结点的满足条件的第一个节点，若没有则返回null
     */
    default T findPrev(Predicate<T> predicate) {
        // Same as findNext, but it walks prev links toward the head.
        if (predicate == null) {
            return null;
        }
        T prev = (T) this;

        while (prev != null) {
            if (predicate.test(prev)) {
                return prev;
            }
            prev = prev.prev();
        }
        return null;
    }

    /**
     * 从当前节点开始到尾结点按顺序对节点进行计算，直到函数返回true
     *
     * @param func 计算函数，返回是否终止，若为null则继续计算
     */
    default void forEachNext(Function<T, Boolean> func) {
        if (func == null) {
            return;
        }
        T next = (T) this;

        while (next != null) {
            // A null result means continue; only true stops, after func has already run on that
            // node.
            Boolean stop = func.apply(next);
            if (stop != null && stop) {
                break;
            }
            next = next.next();
        }
    }

    /**
     * 从当前节点开始到头结点按顺序对节点进行计算，直到函数返回true
     *
     * @param func 计算函数，返回是否终止，若为null则继续计算
     */
    default void forEachPrev(Function<T, Boolean> func) {
        if (func == null) {
            return;
        }
        T prev = (T) this;

        while (prev != null) {
            Boolean stop = func.apply(prev);
            if (stop != null && stop) {
                break;
            }
            prev = prev.prev();
        }
    }

    /**
     * 从当前节点开始到尾结点按顺序遍历节点
     *
     * @param consumer 对节点进行遍历操作
     */
    default void forEachNext(Consumer<T> consumer) {
        // A null consumer is ignored; otherwise every node from this one to the tail is visited.
        if (consumer == null) {
            return;
        }
        T next = (T) this;
        while (next != null) {
            consumer.accept(next);
            next = next.next();
        }
    }

    /**
     * 从当前节点开始到头结点按顺序遍历节点
     *
     * @param consumer 对节点进行遍历操作
     */
    default void forEachPrev(Consumer<T> consumer) {
        if (consumer == null) {
            return;
        }
        // Visits this node first, then each predecessor until a null prev link.
        T prev = (T) this;
        while (prev != null) {
            consumer.accept(prev);
            prev = prev.prev();
        }
    }
}
