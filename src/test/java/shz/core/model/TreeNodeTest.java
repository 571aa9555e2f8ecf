/*
 * Tests TreeNode's static helpers on a Node subclass with String ids. group builds forests either
 * from rows by a chain of classifier functions or from paths split into segments. sort orders
 * every level by a comparator, merge joins two forests and leafCount counts leaves. show renders a
 * forest as nested bracketed ids, so one string assertion checks a whole shape.
 */
package shz.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TreeNodeTest {

    static class Node extends TreeNode<String, Node> {
        int weight;

        static Node of(String id, List<Node> childes) {
            Node node = new Node();
            node.setId(id);
            node.setChildes(childes);
            return node;
        }
    }

    static final Comparator<Node> BY_ID = Comparator.comparing(Node::getId);

    static String show(List<Node> nodes) {
        // A node with null or empty children prints its id alone; otherwise its children follow in
        // brackets.
        return nodes.stream().map(n -> n.getId() + (n.getChildes() == null || n.getChildes().isEmpty() ? "" : show(n.getChildes())))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void groupSortMergeAndCountLeaves() {
        List<String[]> rows = List.of(new String[]{"cn", "bj", "ann"}, new String[]{"cn", "sh", "bob"},
                new String[]{"cn", "bj", "cat"}, new String[]{"us", "ny", "dan"});
        // Rows group by their first column, then their second; the third-column names at each leaf
        // are gathered by the downstream collector and folded into one leaf whose id lists them
        // sorted, e.g. "bj[ann, cat]".
        List<Node> byClassifiers = TreeNode.group(rows, Node::of,
                (String k, List<String> names) -> Node.of(k + names.stream().sorted().collect(Collectors.toList()), null),
                Collectors.mapping(r -> r[2], Collectors.toList()), r -> r[0], r -> r[1]);
        TreeNode.sort(byClassifiers, BY_ID);
        assertEquals("[cn[bj[ann, cat],sh[bob]],us[ny[dan]]]", show(byClassifiers));
        // Each of the three second-level groups is one leaf, so the sum is 3 although four rows
        // went in.
        assertEquals(3, byClassifiers.stream().mapToInt(TreeNode::leafCount).sum());

        List<String> paths = List.of("a", "a/b", "x/y/z", "a/b/c", "a/d");
        // Path ends come from the second function and inner-only nodes from the last, which
        // upper-cases; "a" and "b" are also whole paths and stay lower-case, while "x" and "y"
        // exist only as inner nodes and show as X and Y.
        List<Node> byPath = TreeNode.group(paths, p -> p.split("/"), (p, last) -> Node.of(last, null), id -> Node.of(id.toUpperCase(), null));
        assertEquals("[a[b[c],d],X[Y[z]]]", show(byPath));
        assertEquals(2, byPath.get(0).leafCount());
        // The reversed comparator sorts every level descending, so d moves ahead of b under a.
        TreeNode.sort(byPath, BY_ID.reversed());
        assertEquals("[a[d,b[c]],X[Y[z]]]", show(byPath));

        Node left = Node.of("r", List.of(Node.of("p", null), Node.of("q", null)));
        left.weight = 1;
        Node right = Node.of("r", List.of(Node.of("q", null), Node.of("s", null)));
        right.weight = 2;
        // Roots with the same id "r" go through the merge function, which sums weights 1 + 2 = 3;
        // the result shows their children united with q once, and "l", present on one side only,
        // is kept.
        List<Node> merged = TreeNode.merge(List.of(left, Node.of("l", null)), List.of(right), (a, b) -> {
            Node n = Node.of(a.getId(), null);
            n.weight = a.weight + b.weight;
            return n;
        });
        TreeNode.sort(merged, BY_ID);
        assertEquals("[l,r[p,q,s]]", show(merged));
        assertEquals(3, merged.get(1).weight);
        // Leaves are l, p, q and s, four in all.
        assertEquals(4, merged.stream().mapToInt(TreeNode::leafCount).sum());
        // A null second forest returns the first unchanged.
        assertEquals(List.of(left), TreeNode.merge(List.of(left), null, (a, b) -> a));
    }
}
