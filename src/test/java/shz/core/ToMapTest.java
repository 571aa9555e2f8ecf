/*
 * Checks ToMap's builder and collectors, including how duplicate keys merge and which maps keep
 * insertion order or accept later puts. It then checks the grouping helpers: unique nested maps,
 * per-group topN and topOne, and merge with a finishing step that sees each group's count.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import shz.core.model.Counter;

class ToMapTest {

    @Test
    void buildAndCollect() {
        // With true as the last argument, keys keep insertion order, so b comes before a.
        Map<String, Integer> built = ToMap.<String, Integer>get(4, 0, true).put("b", 2).put(Map.of("a", 1)).build();
        assertEquals(List.of("b", "a"), new ArrayList<>(built.keySet()));

        // a later non-null value replaces the earlier one, a null value does not
        Map<String, Integer> merged = Stream.of("a1", "b2", "a3", "b")
                .collect(ToMap.collector(s -> s.substring(0, 1), s -> s.length() > 1 ? s.charAt(1) - '0' : null));
        assertEquals(Map.of("a", 3, "b", 2), merged);
        Map<Integer, Integer> sums = Stream.of(1, 2, 3, 4, 5).parallel()
                .collect(ToMap.collector(i -> i % 2, i -> i, Integer::sum, LinkedHashMap::new));
        assertEquals(Map.of(0, 6, 1, 9), sums);
        // true keeps encounter order, so the keys come out as 3, 1, 2.
        Map<Integer, String> ordered = Stream.of("ccc", "a", "bb").collect(ToMap.collector(String::length, s -> s, 3, 0, true));
        assertEquals(List.of(3, 1, 2), new ArrayList<>(ordered.keySet()));

        assertEquals(Map.of(1, "a"), ToMap.explicitCollect(Stream.of("a"), String::length, s -> s, 1));
        // An empty explicitCollect result rejects put.
        assertThrows(UnsupportedOperationException.class,
                () -> ToMap.<String, Integer, String>explicitCollect(Stream.empty(), s -> 1, s -> s, 1).put(1, "x"));
        assertEquals(Map.of(1, "a", 2, "bb"), ToMap.collect(Stream.of("a", "bb"), String::length, s -> s));
    }

    @Test
    void collectWithExtraRoomKeepsTheEntries() {
        for (int extra : new int[]{1, 5, 100}) {
            // With any amount of extra room, the map holds all entries and still accepts a put.
            Map<Integer, Integer> map = ToMap.collect(Stream.of(1, 2, 3), i -> i, i -> i * i, extra);
            assertEquals(Map.of(1, 1, 2, 4, 3, 9), map);
            map.put(4, 16);
        }
        Map<Integer, String> ordered = ToMap.collect(Stream.of("cc", "a"), String::length, s -> s, true, 50);
        assertEquals(List.of(2, 1), new ArrayList<>(ordered.keySet()));
        // An empty collect accepts put when given extra room and rejects it without.
        ToMap.<String, Integer, String>collect(Stream.empty(), s -> 1, s -> s, 2).put(1, "x");
        assertThrows(UnsupportedOperationException.class,
                () -> ToMap.<String, Integer, String>collect(Stream.empty(), s -> 1, s -> s).put(1, "x"));
    }

    @Test
    void uniqueNestedMaps() {
        List<String> words = Arrays.asList("apple", "avocado", "axe", "banana", "berry", "bee");
        // The outer key is the first letter and the inner key the length; each pair occurs once
        // here, so no value is overwritten.
        Map<Character, Map<Integer, String>> unique = ToMap.unique(words, s -> s.charAt(0), String::length);
        assertEquals(Map.of('a', Map.of(5, "apple", 7, "avocado", 3, "axe"),
                'b', Map.of(6, "banana", 5, "berry", 3, "bee")), unique);
        Map<Character, String> last = ToMap.unique(words, s -> s.charAt(0));
        // With one key level a later word replaces an earlier one, leaving the last word of each
        // letter.
        assertEquals(Map.of('a', "axe", 'b', "bee"), last);

        // The expected result shows that the first function gives the value (second letter), the
        // second the outer key (first letter) and the third the inner key (length).
        Map<Character, Map<Integer, Character>> mapped = ToMap.uniqueMapper(words, s -> s.charAt(1), s -> s.charAt(0), String::length);
        assertEquals(Map.of('a', Map.of(5, 'p', 7, 'v', 3, 'x'), 'b', Map.of(6, 'a', 5, 'e', 3, 'e')), mapped);
        // Empty input gives an empty map.
        assertEquals(Map.of(), ToMap.unique(new ArrayList<String>(), s -> s));
    }

    @Test
    void groupedTopNTopOneAndMerge() {
        // The null entry must be skipped before the key functions run, since they call charAt on
        // it.
        List<String> words = Arrays.asList("apple", "avocado", "axe", null, "banana", "berry", "bee", "cherry");
        // Counter pairs each group key with how many elements that group keeps: two for 'a', one
        // for the others.
        Function<String, Counter<Character>> group = s -> Counter.of(s.charAt(0), s.charAt(0) == 'a' ? 2 : 1);
        // "cherry" is filtered out, so 'c' has no entry, and the longest words come first.
        Map<Character, List<String>> top = ToMap.topN(words, group, s -> !s.equals("cherry"), (a, b) -> a.length() - b.length());
        assertEquals(Map.of('a', List.of("avocado", "apple"), 'b', List.of("banana")), top);

        // The reversed comparator picks the shortest word of each letter.
        Map<Character, String> shortest = ToMap.topOne(words, s -> s.charAt(0), null, (a, b) -> b.length() - a.length());
        assertEquals(Map.of('a', "axe", 'b', "bee", 'c', "cherry"), shortest);

        // A group's values are joined with "+" in order, and the finisher gets a Counter whose n
        // is the group size and t the joined value.
        Map<Character, String> merged = ToMap.merge(words, s -> s.charAt(0), null, (a, b) -> a + "+" + b,
                counter -> counter.n + ":" + counter.t);
        // The one-word group 'c' is expected as the bare word, without the finisher's count
        // prefix.
        assertEquals(Map.of('a', "3:apple+avocado+axe", 'b', "3:banana+berry+bee", 'c', "cherry"), merged);
    }
}
