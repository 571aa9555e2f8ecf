/*
 * Tests PageInfo's in-memory paging over a whole collection. A page number and size pick a slice,
 * optionally after a filter and an ordering, and the page's data, total, page count and hasNext
 * are read back. The helper go sets the page, then calls the overload with or without a
 * comparator. One PageInfo is reused across pages asked in any order, including back to earlier
 * ones. map converts the current data and keeps the total.
 */
package shz.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class PageInfoTest {

    /**
     * rangeClosed includes both ends, so range(1, 5) is 1..5.
     */
    static List<Integer> range(int from, int to) {
        return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    static List<Integer> go(PageInfo<Integer> info, int page, Collection<Integer> items, Predicate<Integer> filter, boolean ordered) {
        info.setPage(page);
        // With the (a, b) -> b - a comparator these tests expect each page in ascending order, so
        // page 1 holds the smallest items.
        if (ordered) info.page(items, filter, i -> i, (a, b) -> b - a);
        else info.page(items, filter, i -> i);
        return info.getData();
    }

    @Test
    void pagesOverACollectionWithAComparator() {
        List<Integer> items = new ArrayList<>(range(1, 23));
        // A fixed seed gives the same shuffled input every run, while the shuffle makes the
        // ordering, not the input order, decide the pages.
        java.util.Collections.shuffle(items, new java.util.Random(7));
        PageInfo<Integer> info = PageInfo.of(1, 5);
        assertEquals(range(1, 5), go(info, 1, items, null, true));
        assertEquals(List.of("1", "2", "3", "4", "5"), info.map(i -> Integer.toString(i)).getData());
        assertEquals(23, info.getTotal());
        // 23 items at 5 per page give ceil(23 / 5) = 5 pages, the last holding only 21..23.
        assertEquals(5, info.getPages());
        assertTrue(info.hasNext());
        assertEquals(range(6, 10), go(info, 2, items, null, true));
        // Page 4 is asked before page 3 to show that any page can follow any other on the same
        // PageInfo.
        assertEquals(range(16, 20), go(info, 4, items, null, true));
        assertEquals(range(11, 15), go(info, 3, items, null, true));
        assertEquals(range(21, 23), go(info, 5, items, null, true));
        assertFalse(info.hasNext());
        assertEquals(range(16, 20), go(info, 4, items, null, true));
        assertTrue(info.hasNext());
        assertEquals(range(6, 10), go(info, 2, items, null, true));

        PageInfo<String> mapped = info.map(i -> "#" + i);
        assertEquals(List.of("#6", "#7", "#8", "#9", "#10"), mapped.getData());
        assertEquals(23, mapped.getTotal());
        // Page 6 lies past the last page and yields empty data rather than an error.
        assertEquals(List.of(), go(info, 6, items, null, true));
    }

    @Test
    void pagesWithAFilterAndInInsertionOrder() {
        List<Integer> items = new ArrayList<>(range(1, 23));
        java.util.Collections.shuffle(items, new java.util.Random(3));
        PageInfo<Integer> even = PageInfo.of(1, 5);
        assertEquals(List.of(2, 4, 6, 8, 10), go(even, 1, items, i -> i % 2 == 0, true));
        // 1..23 holds 11 even numbers, so the total counts only items passing the filter; page 3
        // then holds the lone 22.
        assertEquals(11, even.getTotal());
        assertEquals(List.of(22), go(even, 3, items, i -> i % 2 == 0, true));
        assertEquals(List.of(12, 14, 16, 18, 20), go(even, 2, items, i -> i % 2 == 0, true));

        PageInfo<Integer> plain = PageInfo.of(1, 5);
        // Without a comparator, pages follow the collection's iteration order, so they equal
        // subList slices of the shuffled list.
        assertEquals(items.subList(0, 5), go(plain, 1, items, null, false));
        assertEquals(items.subList(5, 10), go(plain, 2, items, null, false));
        assertEquals(items.subList(15, 20), go(plain, 4, items, null, false));
        assertEquals(items.subList(10, 15), go(plain, 3, items, null, false));
        assertEquals(items.subList(20, 23), go(plain, 5, items, null, false));
        assertEquals(items.subList(5, 10), go(plain, 2, items, null, false));
        assertEquals(items.subList(0, 5), go(plain, 1, items, null, false));
    }

    @Test
    void badPagesAreRefused() {
        // Page 0 is refused, and so is a PageInfo created at page 2 when page is called.
        PageInfo<Integer> info = PageInfo.of(0, 5);
        assertThrows(IllegalArgumentException.class, () -> info.page(range(1, 3), null, i -> i));
        PageInfo<Integer> notFirst = PageInfo.of(2, 5);
        assertThrows(IllegalArgumentException.class, () -> notFirst.page(range(1, 3), null, i -> i));
        PageInfo<Integer> empty = PageInfo.of(1, 5);
        // An empty collection gives empty data and no next page, not an error.
        empty.page(new ArrayList<>(), null, i -> i);
        assertEquals(List.of(), empty.getData());
        assertFalse(empty.hasNext());
        info.setPage(1);
        // Page is set back to 1 first so that size 0 alone is what makes reset throw.
        info.setSize(0);
        assertThrows(IllegalArgumentException.class, info::reset);
    }
}
