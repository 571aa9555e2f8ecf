/*
 * Base for self-typed tree nodes keyed by id, with static helpers that build, order and combine
 * trees of any subclass. One group method nests a groupingBy collector per classifier and then
 * turns the nested maps into nodes. The other places each item by a string path, adding
 * placeholder nodes for missing ancestors. sort orders every level in place, merge unions two
 * forests by id and recurses into matching nodes, and leafCount counts the leaves below a node.
 */
package shz.core.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collector;

import lombok.Getter;
import lombok.Setter;
import shz.core.ToMap;

import static java.util.Collections.emptyList;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.groupingBy;
import static shz.core.ToList.explicitCollect;

/**
 * 树节点
 *
 * @param <ID> 节点ID类型
 * @param <T>  树节点类型
 */
@SuppressWarnings("ALL")
@Setter
@Getter
public class TreeNode<ID, T extends TreeNode<ID, T>> {
    /**
     * Key that merge uses to match nodes from two forests.
     */
    protected ID id;
    /**
     * A null or empty list marks a leaf for leafCount.
     */
    protected List<T> childes;

    /**
     * 根据树模型计算分类后获取叶子节点数
     *
     * @return 叶子节点数
     */
    public final int leafCount() {
        // A leaf counts itself, so a node whose children are a leaf and a node with two leaves
        // yields 1 + 2 = 3.
        if (childes == null || childes.isEmpty()) {
            return 1;
        } else {
            return childes
                    .stream()
                    .map(TreeNode::leafCount)
                    .reduce(Integer::sum)
                    .orElse(0);
        }
    }

    @Override
    public String toString() {
        return "TreeNode{id=" + id + ", childes=" + childes + '}';
    }

    /**
     * 根据规则对数据进行分组
     *
     * @param list          数据集
     * @param mapper        分组映射
     * @param lastMapper    分组映射
     * @param lastCollector 数据集收集器
     * @param classifiers   分类器数组
     * @param <E>           原始数据类型
     * @param <K>           分类键的类型
     * @param <T>           最终树的类型
     * @param <R>           最小分组数据类型
     * @return 分组数据
     */
    public static <E, K, T extends TreeNode<?, T>, R> List<T> group(List<E> list, BiFunction<K, List<T>, T> mapper, BiFunction<K, R, T> lastMapper, Collector<E, ?, R> lastCollector, Function<E, K>... classifiers) {
        // At least one classifier is required, because an empty array fails on the index below.
        if (list == null || list.isEmpty()) return emptyList();
        // Builds the collector inside out: classifiers a, b give groupingBy(a, groupingBy(b,
        // lastCollector)), which is a Map of a-keys to Maps of b-keys to R. groupingBy rejects
        // null keys, so every classifier must return non-null.
        Collector<E, ?, ? extends Map<K, ?>> collector = groupingBy(classifiers[classifiers.length - 1], lastCollector);
        for (int i = classifiers.length - 2; i >= 0; i--) {
            collector = groupingBy(classifiers[i], collector);
        }

        // groupingBy collects into HashMaps, so sibling order is unspecified; call sort afterwards
        // if order matters.
        return mergeGroup(list.stream().collect(collector), mapper, lastMapper);
    }

    private static <K, T extends TreeNode<?, T>, R> List<T> mergeGroup(Map<K, ?> group, BiFunction<K, List<T>, T> mapper, BiFunction<K, R, T> lastMapper) {
        return explicitCollect(group
                .keySet()
                .stream()
                .map(k -> {
                    var nextGroup = group.get(k);
                    // A Map value means another level remains, so its children are merged first
                    // and handed to mapper; otherwise the value is the lastCollector result for
                    // that key.
                    return nextGroup instanceof Map ? mapper.apply(k, mergeGroup((Map<K, ?>) nextGroup, mapper, lastMapper)) : lastMapper.apply(k, (R) nextGroup);
                }), group.size());
    }

    /**
     * 根据分类路径规则对数据进行分组
     *
     * @param list       数据集
     * @param classifier 分类路径规则，首个为根节点，以此类推
     * @param mapper     数据映射
     * @param nullMapper 缺失节点映射
     * @param <E>        原始数据类型
     * @param <T>        最终树的类型
     * @return 分组数据
     */
    public static <E, T extends TreeNode<?, T>> List<T> group(List<E> list, Function<E, String[]> classifier, BiFunction<E, String, T> mapper, Function<String, T> nullMapper) {
        if (list == null || list.isEmpty()) return emptyList();
        var rootMap = new LinkedHashMap<String, MapTreeNode<T>>();
        // Non-root nodes are bucketed by path length so they can be attached shallowest first.
        var levelChildesMap = new HashMap<Integer, Map<T, String[]>>();
        for (var e : list) {
            if (e == null) continue;
            var classifiers = classifier.apply(e);

            var level = classifiers.length;
            // The last segment is the item's own key, and an empty path array fails on this index.
            var t = mapper.apply(e, classifiers[level - 1]);
            if (level == 1) {
                rootMap.put(classifiers[0], new MapTreeNode<>(t));
            } else {
                var childesMap = levelChildesMap.computeIfAbsent(level, k -> new LinkedHashMap<>());
                // Nodes are keyed by the node itself, so nodes that are equal under T's equals
                // collapse and keep the last path seen.
                childesMap.put(t, classifiers);
            }
        }


        int level = 1;
        // Levels run 2, 3 and upward, so each real node is attached before deeper paths look it up
        // as a parent; absent levels are skipped until every bucket has been removed.
        while (!levelChildesMap.isEmpty()) { //向下合并子节点
            level++;
            var tMap = levelChildesMap.get(level);
            if (tMap == null) continue;
            tMap.forEach((node, path) -> {
                var root = rootMap.get(path[0]);
                if (root == null) {
                    // Missing ancestors get placeholders from nullMapper applied to the segment
                    // text, so path [a, b, c] with no items for a or b yields nullMapper(a) >
                    // nullMapper(b) > the node for c.
                    root = new MapTreeNode<>(nullMapper.apply(path[0]));
                    root.childes = new LinkedHashMap<>();
                    rootMap.put(path[0], root);
                }

                int limit = path.length - 1;
                var parent = root;
                for (int i = 1; i < limit; i++) {
                    if (parent.childes == null) parent.childes = new LinkedHashMap<>();
                    var child = parent.childes.get(path[i]);
                    if (child == null) {
                        child = new MapTreeNode<>(nullMapper.apply(path[i]));
                        child.childes = new LinkedHashMap<>();
                        parent.childes.put(path[i], child);
                    }
                    parent = child;
                }

                if (parent.childes == null) parent.childes = new LinkedHashMap<>();
                // Attaching by segment replaces any sibling already stored under the same key.
                parent.childes.put(path[limit], new MapTreeNode<>(node));
            });
            levelChildesMap.remove(level);
        }

        return explicitCollect(
                rootMap
                        .values()
                        .stream()
                        .map(MapTreeNode::data),
                rootMap.size());
    }


    /**
     * Build-time wrapper that pairs a node with children keyed by path segment, so parents can be
     * looked up by string; data() later writes them into the real node.
     */
    private static final class MapTreeNode<T extends TreeNode<?, T>> {
        MapTreeNode(T data) {
            this.data = data;
        }

        T data;

        Map<String, MapTreeNode<T>> childes;

        /**
         * Recursively sets the node's childes from the map in insertion order; a node that never
         * got a map keeps whatever childes mapper gave it.
         */
        T data() {
            if (childes != null)
                data.childes = explicitCollect(childes
                        .values()
                        .stream()
                        .map(MapTreeNode::data), childes.size());

            return data;
        }
    }

    /**
     * 树数据排序
     *
     * @param nodes      树数据集
     * @param comparator 比较策略
     * @param <T>        树类型
     */
    public static <T extends TreeNode<?, T>> void sort(List<T> nodes, Comparator<T> comparator) {
        if (nodes == null || nodes.isEmpty()) return;
        // Sorts in place, so every list in the tree must be mutable; each level is sorted before
        // its children.
        nodes.sort(comparator);
        nodes.forEach(node -> sort(node.getChildes(), comparator));
    }

    /**
     * 合并两颗树
     *
     * @param nodes      树
     * @param otherNodes 另一棵树
     * @param merger     树合并策略
     * @param <T>        树类型
     * @return 合并后的树
     */
    public static <T extends TreeNode<?, T>> List<T> merge(List<T> nodes, List<T> otherNodes, BiFunction<T, T, T> merger) {
        if (nodes == null || nodes.isEmpty()) {
            // When one side is empty the other list itself is returned, not a copy, so the caller
            // shares its nodes.
            return otherNodes == null || otherNodes.isEmpty() ? Collections.emptyList() : otherNodes;
        }

        if (otherNodes == null || otherNodes.isEmpty()) {
            return nodes;
        }

        Map<Object, T> map = ToMap.collect(nodes.stream(), TreeNode::getId, identity());
        Map<Object, T> otherMap = ToMap.collect(otherNodes.stream(), TreeNode::getId, identity());

        Set<Object> ids = new HashSet<>(map.keySet());
        Set<Object> otherIds = new HashSet<>(otherMap.keySet());

        // Leaves ids as the union of both key sets: with ids {1, 2} and others {2, 3}, otherIds
        // becomes {3} and ids becomes {1, 2, 3}.
        if (!otherIds.removeAll(ids) || !otherIds.isEmpty()) {
            ids.addAll(otherIds);
        }

        // Result order follows the HashSet, so it is unspecified.
        return explicitCollect(ids.stream().map(k -> {
            T t, other;
            if ((t = map.get(k)) == null) {
                return otherMap.get(k);
            } else if ((other = otherMap.get(k)) == null) {
                return t;
            } else {
                var result = merger.apply(t, other);
                // Whatever childes the merger set are replaced by the recursive merge of both
                // nodes' children.
                result.setChildes(merge(t.getChildes(), other.getChildes(), merger));

                return result;
            }
        }), ids.size());
    }
}
