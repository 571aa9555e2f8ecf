/*
 * Sorted map keyed by int over a TreeMap, with every public method synchronized on the instance.
 */
package shz.core.st.bst.ixx;

import java.util.TreeMap;

/**
 * int键的有序符号表(红黑树)，方法同步
 *
 * @param <V> 值类型
 */
public final class ILRedBlackBST<V> {
    private final TreeMap<Integer, V> tree = new TreeMap<>();

    private ILRedBlackBST() {}

    /**
     * @return 仅含这一条目的符号表(val可为null)
     */
    public static <V> ILRedBlackBST<V> of(int key, V val) {
        ILRedBlackBST<V> bst = new ILRedBlackBST<>();
        bst.put(key, val);
        return bst;
    }

    public synchronized void put(int key, V val) {
        tree.put(key, val);
    }

    /**
     * @return 不存在时返回null
     */
    public synchronized V get(int key) {
        // null comes back both for a missing key and for a key stored with a null value.
        return tree.get(key);
    }

    public synchronized void delete(int key) {
        tree.remove(key);
    }

    public synchronized int size() {
        return tree.size();
    }
}
