/*
 * Checks ArrayHelp's conversions between numbers and '0'/'1' char arrays, which must round-trip
 * for every listed int and long including both extremes, and its conversions between strings, int
 * arrays, char arrays and char lists; a second test pins the exceptions raised by malformed binary
 * input.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayHelpTest {

    @Test
    void binaryCharsRoundTripAndArrays() {
        // The expected strings show a leading sign character followed by the magnitude's bits: 5
        // gives '0' then "101", and -5 gives '1' then the same "101".
        assertEquals("0101", new String(ArrayHelp.toBinaryChars(5)));
        assertEquals("1101", new String(ArrayHelp.toBinaryChars(-5)));
        for (int i : new int[]{0, 1, -1, 5, -5, 1 << 20, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MIN_VALUE})
            assertEquals(i, ArrayHelp.binaryCharsToInt(ArrayHelp.toBinaryChars(i)));
        for (long j : new long[]{0L, 3L, -3L, 1L << 40, Long.MAX_VALUE, -Long.MAX_VALUE, Long.MIN_VALUE})
            assertEquals(j, ArrayHelp.binaryCharsToLong(ArrayHelp.toBinaryChars(j)));

        assertArrayEquals(new int[]{'a', 'b'}, ArrayHelp.toIntArray("abc", 2));
        assertArrayEquals(new int[]{'a', 'b', 'c'}, ArrayHelp.toIntArray("abc"));
        assertArrayEquals("ab".toCharArray(), ArrayHelp.toCharArray(new int[]{'a', 'b'}));
        assertArrayEquals("xy".toCharArray(), ArrayHelp.toCharArray(Arrays.asList('x', 'y')));
        // A null int array yields an empty char array rather than an exception.
        assertEquals(0, ArrayHelp.toCharArray((int[]) null).length);
    }

    @Test
    void binaryCharsRefuseMalformedInput() {
        assertThrows(IllegalArgumentException.class, () -> ArrayHelp.binaryCharsToInt("1".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> ArrayHelp.binaryCharsToLong("00".toCharArray()));
        // Each array is one character longer than its target type's bit width and must be refused
        // with IllegalStateException, unlike the short inputs above.
        char[] tooLongInt = new char[33], tooLongLong = new char[65];
        Arrays.fill(tooLongInt, '1');
        Arrays.fill(tooLongLong, '1');
        assertThrows(IllegalStateException.class, () -> ArrayHelp.binaryCharsToInt(tooLongInt));
        assertThrows(IllegalStateException.class, () -> ArrayHelp.binaryCharsToLong(tooLongLong));
    }
}
