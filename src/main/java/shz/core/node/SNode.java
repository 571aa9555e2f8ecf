/*
 * Interface for a singly linked node typed by its own implementation. With only forward links,
 * addPrev and poll are left to implementations, which by the stated contract keep this node in
 * place and move values instead. The defaults cover insertion after this node and forward search
 * and traversal to the tail.
 */
package shz.core.node;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 单向链表节点接口
 *
 * @param <T> 节点类型
 */
public interface SNode<T extends SNode<T>> {
    /**
     * @return 后继节点
     */
    T next();

    /**
     * 设置后继节点
     */
    void next(T node);

    /**
     * 添加后继节点
     *
     * @param node 新的后继节点
     * @return 作为参数传入的新的后继节点
     */
    default T addNext(T node) {
        // node takes over the current successor before this node is re-pointed; swapping the two
        // lines would link node to itself.
        node.next(next());
        next(node);
        return node;
    }

    /**
     * 添加前驱节点
     *
     * @param node 新的前驱节点
     * @return 添加前驱节点后的原来的节点
     */
    T addPrev(T node);

    /**
     * 出队，存在后继节点，则把后继节点的值赋予当前节点而代替当前节点的值，并删除所代替的后继节点本身，
     * 若不存在后继节点，则为当前节点值置零
     */
    void poll();

    /**
     * 按条件查找从当前节点开始到尾结点的第一个满足条件的节点
     *
     * @param predicate 判断条件
     * @return 从当前节点开始到尾结点的满足条件的第一个节点，若没有则返回null
     */
    default T find(Predicate<T> predicate) {
        // A null predicate returns null; the walk includes the current node.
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
     * 从当前节点开始到尾结点按顺序对节点进行计算，直到函数返回true
     *
     * @param func 计算函数，返回是否终止，若为null则继续计算
     */
    default void forEach(Function<T, Boolean> func) {
        if (func == null) {
            return;
        }
        T next = (T) this;

        while (next != null) {
            // A null result means continue; true stops after func has run on that node.
            Boolean stop = func.apply(next);
            if (stop != null && stop) {
                break;
            }
            next = next.next();
        }
    }

    /**
     * 从当前节点开始到尾结点按顺序遍历节点
     *
     * @param consumer 对节点进行遍历操作
     */
    default void forEach(Consumer<T> consumer) {
        // A null consumer does nothing; otherwise each node up to the tail is visited in order.
        if (consumer == null) {
            return;
        }
        T next = (T) this;
        while (next != null) {
            consumer.accept(next);
            next = next.next();
        }
    }
}
