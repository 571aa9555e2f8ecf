/*
 * Lookup table from a character to its position in a given alphabet.
 */
package shz.core.structure;

import java.util.Arrays;

/**
 * 字符表的字符索引
 */
public final class CharIndex {
    private final int[] index;

    private CharIndex(char[] chars) {
        char max = 0;
        for (char c : chars) if (c > max) max = c;
        index = new int[max + 1];
        Arrays.fill(index, -1);
        // The table is indexed by the char itself, up to the largest one. If a char repeats, its
        // last position wins; for CHAR_ARRAY_16, 'a' maps to 10.
        for (int i = 0; i < chars.length; i++) index[chars[i]] = i;
    }

    public static CharIndex of(char[] chars) {
        return new CharIndex(chars);
    }

    /**
     * @return 字符在字符表中的索引，不存在时返回-1
     */
    public int idx(char c) {
        return c < index.length ? index[c] : -1;
    }
}
